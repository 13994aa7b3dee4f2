/*
 * Builds TrackMate spots from ImageJ point selections and links them into tracks.
 * pointRoiToCoordinates turns a PointRoi into parallel lists keyed x, y, z, id and frame.
 * spotsFromCoordinates turns those lists into spots, optionally appending them to an existing
 * collection. createTrackMate puts the spots into a model and configures analyzers, a manual
 * detector and a sparse LAP tracker. process then runs filtering, tracking and feature steps in
 * order, stopping at the first step that fails.
 */
package de.dalrano.liveim

import fiji.plugin.trackmate.Logger
import fiji.plugin.trackmate.Model
import fiji.plugin.trackmate.Settings
import fiji.plugin.trackmate.Spot
import fiji.plugin.trackmate.SpotCollection
import fiji.plugin.trackmate.TrackMate
import fiji.plugin.trackmate.providers.EdgeAnalyzerProvider
import fiji.plugin.trackmate.providers.SpotAnalyzerProvider
import fiji.plugin.trackmate.providers.TrackAnalyzerProvider
import fiji.plugin.trackmate.tracking.LAPUtils
import fiji.plugin.trackmate.detection.ManualDetectorFactory
import fiji.plugin.trackmate.tracking.sparselap.SparseLAPTrackerFactory

import ij.gui.PointRoi
import ij.process.FloatPolygon

class SpotTracker {

    /**
     * Index i reads every list in pointCoord, so each list must be at least as long as x.
     */
    SpotCollection spotsFromCoordinates(pointCoord, SpotCollection spots = null){
        // Start a new collection when none is given.
        if (spots == null) {
            spots = new SpotCollection()
        }
        // Arguments are x, y, z, radius 1 and quality, so the point id ends up as the spot's
        // quality.
        pointCoord.x.eachWithIndex{ val, int i ->
            def spot = new Spot( pointCoord.x[i], pointCoord.y[i], pointCoord.z[i],
                1, pointCoord.id[i]) 
            // POSITION_T gets the frame index, not a calibrated time.
            spot.putFeature( 'POSITION_T', pointCoord.frame[i])
            // Add spot to collection.
            spots.add(spot, pointCoord.frame[i])
        }
        spots
    }


    /**
     * Ids are positions within this ROI, so they restart at 0 on each call; a ROI of 3 points with
     * frame 1 yields id [0,1,2] and frame [1,1,1].
     */
    def pointRoiToCoordinates(PointRoi points, frame){
        FloatPolygon PTs = points.getContainedFloatPoints()
        def xv = []
        def yv = []
        def zv = []
        def idv = []
        def framev = []
        // Assigning at index ipt grows each Groovy list as the loop runs.
        for(int ipt = 0; ipt < PTs.npoints; ipt++) {
             xv[ipt] = PTs.xpoints[ipt]
             yv[ipt] = PTs.ypoints[ipt]
             // Points are 2D, so z is fixed at 0.
             zv[ipt] = 0
             idv[ipt] = ipt
             framev[ipt] = frame
        }
        [x: xv, y: yv, z: zv, id: idv, frame: framev] 
    }

    def createTrackMate(imp, spots){
        def cal = imp.getCalibration()

        // Create the model object now
        Model model = new Model()   

        // Send all messages to ImageJ log window.
        model.setLogger(Logger.IJ_LOGGER)

        model.setPhysicalUnits(cal.getUnit(), cal.getTimeUnit())

        // Prepare settings object from the image metrics
        Settings settings = new Settings(imp)

        // Instantiate TrackMate
        def trackmate = new TrackMate(model, settings)

        // Configure spot analyzers
        def spotAnalyzerProvider = new SpotAnalyzerProvider() 
        // Registers every spot analyzer the provider knows; print only echoes the key.
        for (def key : spotAnalyzerProvider.getKeys()){
            print(key)
            settings.addSpotAnalyzerFactory(spotAnalyzerProvider.getFactory(key))
        }

        // Configure edge analyzers
        def edgeAnalyzerProvider = new EdgeAnalyzerProvider() 
        for (def key : edgeAnalyzerProvider.getKeys()){
            print(key)
            settings.addEdgeAnalyzer(edgeAnalyzerProvider.getFactory(key))
        }

        // Configure track analyzers
        def trackAnalyzerProvider = new TrackAnalyzerProvider()

        for (def key : trackAnalyzerProvider.getKeys()){
            print(key)
            settings.addTrackAnalyzer(trackAnalyzerProvider.getFactory(key))
        }

        // Display settings
        trackmate.getModel().getLogger().log(settings.toStringFeatureAnalyzersInfo())

        // ALL features.
        trackmate.computeSpotFeatures(true)
        trackmate.computeEdgeFeatures(true)
        trackmate.computeTrackFeatures(true)

        // False: the tracks are not rebuilt from the spots.
        model.setSpots( spots, false )
        // The manual detector detects nothing, since the spots are already given; its radius
        // matches the radius of 1 used in spotsFromCoordinates.
        settings.detectorFactory = new ManualDetectorFactory() 
        settings.detectorSettings = [:]
        settings.detectorSettings['RADIUS'] = 1.0

        settings.trackerFactory = new SparseLAPTrackerFactory()
        settings.trackerSettings = LAPUtils.getDefaultLAPSettingsMap() // almost good enough
        // Only spots within 2.0 of each other in consecutive frames are linked.
        settings.trackerSettings['LINKING_MAX_DISTANCE'] = 2.0d
        // Zero gap distance and frame gap turn off linking across skipped frames.
        settings.trackerSettings['GAP_CLOSING_MAX_DISTANCE'] = 0.0d
        settings.trackerSettings['MAX_FRAME_GAP'] = 0
        // Quality holds the id, which is 0 or more, so a threshold of -1.0 keeps every spot.
        settings.initialSpotFilterValue = -1.0

        trackmate
    }

    /**
     * The && short-circuit skips all later steps once one returns false, so the result is true
     * only if every step succeeded.
     */
    def process(trackmate){
        // Execute all 
        def ok = trackmate.checkInput()

        print('Spot initial filtering')
        ok = ok && trackmate.execInitialSpotFiltering()
 
        print('Computing spot features')
        ok = ok && trackmate.computeSpotFeatures( true )
         
        print( 'Filtering spots' )
        ok = ok && trackmate.execSpotFiltering( true )

        print( 'Tracking')
        ok = ok && trackmate.execTracking()
         
        print('Computing track features')
        ok = ok && trackmate.computeTrackFeatures( true )
         
        print('Filtering tracks')
        ok = ok && trackmate.execTrackFiltering(true)
         
        print('Computing link features')
        ok = ok && trackmate.computeEdgeFeatures(true)

        ok
    }

    void test(imp, PointRoi rois, PointRoi rois2){
        // The first ROI goes in frame 0 and the second in frame 1, so tracks can link across the
        // two.
        def pointCoord = pointRoiToCoordinates(rois, 0)
        def pointCoord1 = pointRoiToCoordinates(rois2, 1)
        SpotCollection spots = spotsFromCoordinates(pointCoord)
        spots = spotsFromCoordinates(pointCoord1, spots)
        def trackmate = createTrackMate(imp, spots)
        process(trackmate)
        Spot aspot = spots.search(spots.iterator(false).next().ID() + 1)
        println(aspot.getFeatures())
    }
}
