/*
 * Finds bright spots inside a single cell mask in a z-stack and returns them as named point
 * selections. run() sets the pixel sizes to 1, copies the stack into impRegistered, builds a
 * whole-cell mask from a SUM projection, and picks a best-focus slice. It then calls
 * computeRefinedSpots twice: once for the best slice alone and once for a MAX projection of
 * bestZ±projRange. Each call detects maxima on the intensity image and on a negated Laplacian,
 * keeps those inside a shrunken mask, filters them by an auto-threshold and refines them with a 2D
 * Gaussian fit. The masks and the best slice are kept in fields, so a later run with useMasks=true
 * can reuse them.
 */
package de.dalrano.liveim

import fiji.plugin.trackmate.Spot
import fiji.plugin.trackmate.action.fit.SpotGaussianFitter2D
import fiji.plugin.trackmate.action.fit.SpotGaussianFitter2DFixedRadius

import ij.IJ
import ij.ImagePlus
import ij.gui.PointRoi
import ij.gui.Roi
import ij.measure.Calibration
import ij.measure.Measurements
import ij.plugin.RoiEnlarger
import ij.plugin.ZProjector
import ij.plugin.frame.RoiManager
import ij.process.ByteProcessor
import ij.process.FloatPolygon
import ij.process.ImageProcessor

import imagescience.feature.Laplacian
import imagescience.image.Image

import inra.ijpb.binary.BinaryImages
import inra.ijpb.label.LabelImages
import inra.ijpb.morphology.Morphology
import inra.ijpb.morphology.Reconstruction
import inra.ijpb.morphology.Strel

import org.knowm.xchart.style.markers.None

class SpotFinder {

    // global variables defining mask creation
    Boolean debug = false
    /**
     * Disk radius for the dilation in createMask; it is doubled for the opening, and a square of
     * this radius is used for the closing.
     */
    int morphoRadius = 5
    int thresholdNucleiMask = 20
    /**
     * Minimum object area in pixels. It is used both to drop small labels in createMask and to
     * reject a too-small sub-slice mask in computeRefinedSpots.
     */
    int minAreaMask = 5000
    /**
     * Passed to RoiEnlarger.enlarge, so a negative value shrinks each sub mask inward by 40 pixels
     * once calibration is 1.
     */
    int maskErosion = -40

    // global variables defining spot detection
    float prominenceLevelFindMaxima = 1.0

    double thrFactorPoints = 1.0 // factor applied to the auto-threshold when filtering points


    ImagePlus inputImp
    ImagePlus impRegistered
    /**
     * Half-width of the slice range for the "sub" projection: with bestZ 10 and projRange 1,
     * slices 9 to 11 are projected.
     */
    int projRange = 1

    ImageProcessor mask
    /**
     * Map [zPos, sliceValue] from getBestZSlice, with zPos 1-based; it stays null until run sets
     * it.
     */
    def bestSlice

    /**
     * all is the whole-stack cell mask; best and sub are the shrunken masks of the two
     * computeRefinedSpots calls, stored so they can be reused.
     */
    def roiMask = [all:null, sub:null, best:null]
    Calibration imageCalibration
    /**
     * Lookup maps of the method strings passed to ImageJ commands and to registerImp and zproj.
     */
    def registerMethod = [sift:'SIFT', none:'None']
    def projMethod = [max:'MAX', sum:'SUM']
    def thrMethod = [otsu:'Otsu', li:'Li']

    /**
     * Dilation merges bright texture into one blob before thresholding. The opening at twice the
     * radius removes thin protrusions, and 4-connected labelling with 16-bit output separates the
     * objects. Area opening and closing then remove small objects and smooth borders, and
     * remapLabels makes the label ids consecutive. The result holds only the largest remaining
     * object, with its holes filled.
     */
    ImageProcessor createMask(ImageProcessor ip){
        ImageProcessor ip_rank =  Morphology.dilation(ip, Strel.Shape.DISK.fromRadius(morphoRadius))
        ip_rank.setAutoThreshold("Otsu")
        // The upper end of the Otsu range becomes the lower limit, so only pixels from that value
        // up to the image maximum enter the mask.
        ip_rank.setThreshold( ip_rank.getMaxThreshold(), ip_rank.maxValue(), 1 )
        
        ByteProcessor mask = ip_rank.createMask()
        ImageProcessor mask_rank =  Morphology.opening(mask, Strel.Shape.DISK.fromRadius(morphoRadius*2))
        ImageProcessor labels = BinaryImages.componentsLabeling(mask_rank, 4, 16)

        labels = LabelImages.areaOpening(labels, minAreaMask)
        labels = Morphology.closing(labels, Strel.Shape.SQUARE.fromRadius(morphoRadius))

        labels = Reconstruction.fillHoles(labels)
        LabelImages.remapLabels(labels)
        int[] labelIds = LabelImages.findAllLabels(labels)
        // Callers catch this: run then returns null, and computeRefinedSpots falls back to
        // roiMask.all.
        if(labelIds.length==0){
            throw new Exception("label mask is empty")
        }
        // With several objects, objects touching the border are dropped only if one remains. For
        // example, with 3 labels of which 2 touch the edge, the interior one is kept; if all 3
        // touch the edge, all stay and the largest wins.
        if( labelIds.length>1){
            ImageProcessor labelsNoBorderObj = labels.duplicate()
            LabelImages.removeBorderLabels(labelsNoBorderObj)
            labelIds = LabelImages.findAllLabels(labelsNoBorderObj)
            if(labelIds.length>=1){
                labels = labelsNoBorderObj
            }
        }
        labels = LabelImages.keepLargestLabel(labels)
        labels = Reconstruction.fillHoles(labels)
        if(debug){
            ImagePlus impOut = new ImagePlus("mask", labels)
            impOut.show()
        }
        return labels

    }

    /**
     * Works on a duplicate, so the input is untouched. The sign is flipped across all slices
     * because bright blobs give negative Laplacian values, and Find Maxima needs them as peaks.
     */
    ImagePlus getLaplace(ImagePlus imp, def sigma){
        ImagePlus impLocal = imp.duplicate()
        def lap = new Laplacian()
        def imp_laplace = lap.run( Image.wrap(impLocal), sigma )
        imp_laplace  = imp_laplace.imageplus()
        IJ.run(imp_laplace, "Multiply...", "value=-1 stack")
        return imp_laplace
    }

    /**
     * Find Maxima with Point Selection output leaves its result as the image's ROI, which is read
     * back as a PointRoi.
     */
    PointRoi runFindMaxima(ImagePlus impFindMaxima, def prominence){
        IJ.run(impFindMaxima, "Find Maxima...", "prominence="+prominence+" output=[Point Selection]")
        return impFindMaxima.getRoi()
    }

    /**
     * imps may be one ImagePlus: Groovy collect then treats it as a single element, giving one
     * processor. A point survives only if its pixel value, with coordinates truncated to int,
     * reaches the threshold in every image. That threshold is the upper auto-threshold times
     * thrFactor; for example, an Otsu upper value of 120 with factor 1.0 rejects points on pixels
     * below 120.
     */
    PointRoi filterPoints(def points, def imps, def thrMethod, def thrFactor){
        def ips = imps.collect{ it.getProcessor()}
        // Threshold mask
        ips.each{it.setAutoThreshold(thrMethod)}
        def thr = ips.collect{it.getMaxThreshold()*thrFactor}
        // Filter points inside mask to get best
        FloatPolygon PTs = points.getContainedFloatPoints()
        PointRoi pointsClean = new PointRoi()
        Boolean keepPoint = null
        Integer ipt = 0
        while (ipt < PTs.npoints){
            keepPoint = true
            def pixValue = ips.collect{it.getPixelValue((int)PTs.xpoints[ipt], (int)PTs.ypoints[ipt]) }
            pixValue.eachWithIndex{float entry, int i ->
                if (entry<thr[i]){
                    keepPoint=false
                    // Returning false only ends this closure call, and later entries are still
                    // compared. keepPoint is never set back to true here, so the outcome stays the
                    // same.
                    return false
                }
            }
            if(keepPoint){
                pointsClean.addPoint(PTs.xpoints[ipt], PTs.ypoints[ipt])
            }
            ipt++
        }
        return pointsClean
    }

    PointRoi maskPoints(PointRoi points, Roi roiMask){
        return points.containedPoints(roiMask)
    }
    // Converts ImageProcessor mask to ij.gui.Roi
    Roi maskToRoi(ImageProcessor ip){
        ImagePlus imp = new ImagePlus("mask", ip)
        IJ.run(imp, "Create Selection", "")
        return imp.getRoi()
    }

    /**
     * The manager is reset only when clear is true and it already holds ROIs.
     */
    RoiManager getRoiManager(Boolean clear){
        RoiManager rm = new RoiManager()
        rm = RoiManager.getInstance()
        if( rm.getCount()>0 && clear){
            rm.reset()
        }
        return rm

    }

    /**
     * Square of side size centred on the contour centroid; a centroid of (250,300) with size 100
     * gives the box (200,250,100,100).
     */
    Roi makeCenterRoi(Roi aroi, int size){
        return Roi.create(aroi.getContourCentroid()[0]-size/2.0, aroi.getContourCentroid()[1]-size/2.0, size, size)
    }

    /**
     * limitz above 1 caps the slices examined, so limitz 5 on a 20-slice stack looks only at
     * slices 1 to 5; the default of -1 uses all. A variance filter of radius varRadius can be
     * applied first, and the mean inside the central square (or the whole mask when roiSize ≤ 0)
     * scores each slice.
     */
    def getBestZSlice(ImagePlus imp, Roi roiMask, int roiSize=100, int varRadius=0, int limitz = -1){
        ImagePlus imploc = imp.duplicate()
        imploc.setTitle("Image for bestSlice")
        int maxZ = 0
        if (limitz > 1){
            maxZ = Math.min(imploc.getNSlices(), limitz)
        } else {
            maxZ = imploc.getNSlices()
        }
        if (varRadius > 0){
            IJ.run(imploc, "Variance...", "radius="+varRadius+" stack")
        }
        Roi centerRoi = null
        if(roiSize>0){
            centerRoi = makeCenterRoi(roiMask, roiSize)
        }else{
            centerRoi = roiMask
        }
        Float[] sliceValues = new Float[maxZ]
        for ( int islice=0; islice < maxZ ;islice++ ){
            imploc.setSlice(islice+1)
            imploc.setRoi(centerRoi)
            def stat = imploc.getStatistics()
            sliceValues[islice] = stat.mean

        }
        // index of the first slice with the highest mean value
        int idx_max = sliceValues.findIndexValues(){   it == sliceValues.max()}[0]

        if(debug){
            def rm = getRoiManager(false)
            rm.addRoi(centerRoi)
            imploc.show()
        }

        // The index is shifted to ImageJ's 1-based slice numbering.
        return [zPos: idx_max+1, sliceValue: sliceValues[idx_max] ]

    }

    /**
     * Each point becomes a TrackMate Spot at z 0 with radius radiusSpot and FRAME 0. After the
     * fit, its POSITION_X/POSITION_Y features are read back, so the output keeps the input's point
     * order and count. Positions are in pixels because calibration was set to 1.
     */
    PointRoi refinePositionG2D(PointRoi points, ImagePlus imp, double radiusSpot = 1, boolean fixedRadius=false ){
        def PTs = points.getContainedFloatPoints()
        def pointsRefined = new PointRoi()
        def fitter = null
        if(fixedRadius){
            fitter = new SpotGaussianFitter2DFixedRadius(imp,1)
        }else{
            fitter = new SpotGaussianFitter2D(imp,1)
        }
        for( int ipt = 0 ; ipt < PTs.npoints; ipt++){
            Spot spt = new Spot( PTs.xpoints[ipt], PTs.ypoints[ipt], 0, radiusSpot, 1.0)
            spt.putFeature("FRAME", 0)
            fitter.fit(spt)
            pointsRefined.addPoint(spt.getFeature("POSITION_X"), spt.getFeature("POSITION_Y"))
        }

        return pointsRefined
    }

    /**
     * Centre of mass is measured in a roiDiameter-wide box around each point, then divided by
     * pixelHeight to turn calibrated units back into pixels.
     */
    PointRoi refinePositionCoM(PointRoi points, ImagePlus imp, int roiDiameter = 5){
        def PTs = points.getContainedFloatPoints()
        def pointsRefined = new PointRoi()
        Calibration cal = imp.getCalibration()
        def pixelCal = cal.pixelHeight
        IJ.log(" " + PTs.xpoints[0] - roiDiameter/2)
        for( int ipt = 0 ; ipt < PTs.npoints; ipt++){
            imp.setRoi(new Roi(PTs.xpoints[ipt]-roiDiameter/2.0,  PTs.ypoints[ipt]-roiDiameter/2.0, roiDiameter, roiDiameter))
            def statCoord = imp.getStatistics( Measurements.CENTROID + Measurements.CENTER_OF_MASS)
            pointsRefined.addPoint(statCoord.xCenterOfMass / pixelCal , statCoord.yCenterOfMass / pixelCal)
        }

        return pointsRefined
    }

    /**
     * For SIFT, the alignment plugin runs on the displayed image and its result is taken as the
     * current image. Any other method just duplicates the input. The returned image is hidden and
     * titled "registered".
     */
    ImagePlus registerImp(ImagePlus imp, String method="None"){
        ImagePlus impr = null
        if ( method == "SIFT"){
            imp.show()
            IJ.run("Linear Stack Alignment with SIFT", "initial_gaussian_blur=1.60 steps_per_scale_octave=3 minimum_image_size=64 maximum_image_size=1024 feature_descriptor_size=4 feature_descriptor_orientation_bins=8 closest/next_closest_ratio=0.92 maximal_alignment_error=10 inlier_ratio=0.05 expected_transformation=Rigid")
            impr = IJ.getImage()
        }else{
            impr =  imp.duplicate()
        }
        impr.hide()
        impr.setTitle("registered")

        return impr
    }

    /**
     * An empty range or a single-slice image projects the whole stack. Equal ends return that one
     * slice's processor, copied, in a new image. Otherwise the ends are clamped in place: bestZ 2 with
     * projRange 3 gives [-1,5], which becomes slices 1 to 5.
     */
    ImagePlus zproj(ImagePlus imp, String method, def slices=[]){
        if (slices.isEmpty() || imp.getNSlices()<2 ){
            return ZProjector.run(imp, method )
        } else if(slices[0]==slices[1]){
            imp.setSlice(slices[0])
            return new ImagePlus("bestSlice", imp.getProcessor().duplicate())
        } else {
            slices[0] = Math.max(slices[0], 1)
            slices[1] = Math.min(slices[1], imp.getNSlices() )
            return ZProjector.run(imp, method, slices[0], slices[1])

        }
    }

    /**
     * The original calibration is kept in imageCalibration. Setting all pixel sizes to 1 makes
     * positions, areas and RoiEnlarger distances count in pixels.
     */
    void removeCalibration(){
        Calibration cal = inputImp.getCalibration()
        imageCalibration = cal.copy()
        cal.pixelHeight=1
        cal.pixelWidth=1
        cal.pixelDepth=1
        inputImp.setCalibration( cal)
    }

    /**
     * Defaults to a SUM projection of all slices; createMask may throw when nothing is segmented.
     */
    Roi createMaskFromSlices(ImagePlus imp, def projection ="SUM", def zPosList=[]){
        ImagePlus impZProj = zproj(imp, projection, zPosList)

        if (debug){
            impZProj.setTitle("Project - createMaskFromSlices")
            impZProj.show()
        }
        return maskToRoi( createMask(impZProj.getProcessor() ))
    }

    Boolean roiCentroidWithinRoi(Roi aroi, Roi reference){
        return reference.containsPoint(aroi.getContourCentroid()[0], aroi.getContourCentroid()[1])
    }

    /**
     * zRange 0 makes zproj take the single-slice branch. The duplicate keeps the later
     * thresholding and Find Maxima ROI off the source image. A given roiMaskSubSlices is used as
     * is, without the area check or shrinking.
     */
    def computeRefinedSpots(def imp, def bestZ, def zRange, def proj, def thrMethodPoints, def thrFactorPoints=1, Roi roiMaskSubSlices=null, String nameId){

        
        def zPosList=[bestZ-zRange,bestZ+zRange]
        // Z-Projection of reference slice with subset of slices (for roi creation and measurement)
        ImagePlus impSubSlices = zproj(imp, proj, zPosList).duplicate()

        if(roiMaskSubSlices==null){
            // Create mask from Slices
            try{
                // The mask always comes from a SUM projection of the same slice range, whatever
                // proj is used for detection.
                roiMaskSubSlices = createMaskFromSlices(imp, projMethod.sum, zPosList)
                imp.setRoi(roiMaskSubSlices)
                def stat = imp.getStatistics()
                // Check that mask (sub) contains the centroid of the mask all (cell) and its area is not below minAreaMask
                if ( roiCentroidWithinRoi(roiMaskSubSlices, roiMask.all) && !(stat.area<minAreaMask)){
                    // it is a good mask
                }else{
                    roiMaskSubSlices = roiMask.all
                }
            }catch(Exception e){
                IJ.log("Exception: "+e+", using maskAllSlices instead of subSlices.")
                roiMaskSubSlices = roiMask.all
            }
            // Enlarge or shrink the mask by maskErosion
            roiMaskSubSlices = RoiEnlarger.enlarge(roiMaskSubSlices, maskErosion)
        }


        // The Laplacian uses sigma 0.5 on the same projection as the intensity detection.
        ImagePlus impLaplace = getLaplace(impSubSlices, 0.5)

        // Find maxima
        def points = [ inten: runFindMaxima(impSubSlices, prominenceLevelFindMaxima),
                    lap: runFindMaxima(impLaplace, prominenceLevelFindMaxima)]
        Map maskedPoints = [inten : None, lap: None]
        Map maskedRefinedPoints = [inten : None, lap: None]
        Map filteredPoints = [inten : None, lap: None]
        Map filteredRefinedPoints = [inten : None, lap: None]

        // Both detections, inten and lap, follow the same chain: mask, Gaussian-refine the masked
        // points, threshold-filter the masked points, then Gaussian-refine the filtered ones.
        points.each  { k, v -> 
            maskedPoints[k] = maskPoints(v, roiMaskSubSlices) 
            maskedRefinedPoints[k] = refinePositionG2D(maskedPoints[k] , impSubSlices, 0.5, false)
            filteredPoints[k] = filterPoints(maskedPoints[k], impSubSlices, thrMethodPoints, thrFactorPoints)
            filteredRefinedPoints[k] = refinePositionG2D(filteredPoints[k], impSubSlices, 0.5, false)

        }

        // nameId separates the "best" and "sub" ROIs once they are added to one ROI manager.
        roiMaskSubSlices.setName("mask_"+nameId)
        maskedPoints.each{ k, v -> v.setName("masked_"+k+"_"+nameId)}
        maskedRefinedPoints.each{ k, v -> v.setName("masked_refined_"+k+"_"+nameId)}
        filteredPoints.each{ k, v -> v.setName("filterd_"+k+"_"+nameId)}
        filteredRefinedPoints.each{ k, v -> v.setName("filtered_refined_"+k+"_"+nameId)}
        // refinedPoints holds the filtered and then refined points, not the refined masked ones.
        return [mask: roiMaskSubSlices, 
                maskedPoints: maskedPoints, maskedRefinedPoints: maskedRefinedPoints,
                filteredPoints: filteredPoints, refinedPoints: filteredRefinedPoints]
    }

    /**
     * Calibration is removed first so that impRegistered, a copy, already uses pixel units. A
     * single-slice image is duplicated without registration.
     */
    void registerImage(){
        removeCalibration()
        if ( inputImp.getNSlices()>1){
            impRegistered = registerImp(inputImp, registerMethod.none)
        }else{
            impRegistered = inputImp.duplicate()
        }
        if(debug){
            impRegistered.show()
        }

    }

    /**
     * Expects the map returned by run. Map-valued entries contribute only their "inten" point
     * sets, and plain ROIs such as mask go in directly. It returns a MAX projection over
     * bestZ±projRange and the best slice alone.
     */
    def visualReport(def inputObj){
        def rm = getRoiManager(true)
        inputObj.roisBest.each{ k, v ->
            if( v.getClass() == java.util.LinkedHashMap){
                v.each{ ksub, vsub -> 
                    if( ksub == "inten"){
                        rm.addRoi(vsub)
                    }
                }
            }else{
                rm.addRoi(v)
            }
        }
        inputObj.roisSub.each{ k, v ->
            if( v.getClass() == java.util.LinkedHashMap){
                v.each{ ksub, vsub -> 
                    if( ksub == "inten"){
                        rm.addRoi(vsub)
                    }
                }
            }else{
                rm.addRoi(v)
            }

        }
        def zPosList=[inputObj.bestSlice.zPos-projRange, inputObj.bestSlice.zPos+projRange]
        ImagePlus impSubSlices = zproj(impRegistered, projMethod.max, zPosList)
        zPosList=[bestSlice.zPos,bestSlice.zPos]
        ImagePlus impBestSlice = zproj(impRegistered, projMethod.max, zPosList)
        impSubSlices.setTitle("subSlices")
        return [bestSlice: impBestSlice, subSlices: impSubSlices]

    }

    /**
     * Reads bestSlice.zPos, so run must have set bestSlice first.
     */
    def parReport(){
        def outObj = [morphoRadius: morphoRadius, thresholdNucleiMask: thresholdNucleiMask, minAreaMask: minAreaMask,
            maskErosion: maskErosion, prominenceLevelFindMaxima: prominenceLevelFindMaxima, thrFactorPoint: thrFactorPoints,
            projRange: projRange, bestSlice:bestSlice.zPos, thrMethod: thrMethod.otsu
        ]
        return outObj
    }


    /**
     * Returns null if no whole-stack mask can be built. With useMasks true, masks and bestSlice
     * stored by an earlier run are reused, and only missing ones are computed.
     */
    def run(def imp, def useMasks=false){

        inputImp = imp

        registerImage()

        // if roiMask.all is not defined or masks are not reused, define it
        if( roiMask.all == null || useMasks==false){          
            try{
                roiMask.all = createMaskFromSlices(impRegistered , projMethod.sum)
            }catch(Exception e){
                IJ.log("Exception: " + e)
                return null
            }
            roiMask.all.setName("mask_all_slices")
        }


        // find best slice, if not already defined or masks are not reused
        if( bestSlice==null || useMasks==false){
            // The best slice is scored in a 100-pixel central square after a radius-2 variance
            // filter, over the first 5 slices only.
            bestSlice = getBestZSlice(impRegistered, roiMask.all,100,2,5)
            IJ.log("BestSlice "+bestSlice.zPos)
        }

        def roisBest = null
        def roisSub = null

        if( roiMask.best==null || useMasks==false){
            roisBest = computeRefinedSpots(impRegistered, bestSlice.zPos, 
                                    0, projMethod.max,
                                    thrMethod.otsu, thrFactorPoints, 
                                    null,"best")
            // A clone is stored so the saved mask is a separate object from the ROI returned in
            // roisBest.
            roiMask.best = roisBest.mask.clone()
        }else{
            roisBest = computeRefinedSpots(impRegistered, bestSlice.zPos, 
                                    0, projMethod.max,
                                    thrMethod.otsu, thrFactorPoints, 
                                    roiMask.best,"best")            

        }
        if( roiMask.sub==null || useMasks==false){
            roisSub = computeRefinedSpots(impRegistered, bestSlice.zPos, 
                                    projRange, projMethod.max,
                                    thrMethod.otsu, thrFactorPoints, 
                                    null, "sub")
            roiMask.sub = roisSub.mask.clone()
        }else{
            roisSub = computeRefinedSpots(impRegistered, bestSlice.zPos, 
                                    projRange, projMethod.max,
                                    thrMethod.otsu, thrFactorPoints, 
                                    roiMask.sub,"sub")            
        }

        def outputObj = [
            roiMask: roiMask,
            roisBest: roisBest,
            roisSub: roisSub,
            bestSlice: bestSlice
        ]
        return outputObj
    }


}
