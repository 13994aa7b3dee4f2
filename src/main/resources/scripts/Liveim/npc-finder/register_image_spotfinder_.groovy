#@ String imgpath
#@ String outdir_spotfinder
#@ String outfile_summary
#@ String best_zslice_method
#@ String zproj
#@ Double sigma
#@ Double prominence
#@ Double thrfactor
#@ Integer thr_mask
#@ Integer spot_dilation
#@ Integer min_area_mask
#@ Integer shrink_mask
#@ Integer refine_diameter

/*
 * Finds the spots of one image with SpotFinder, saves its ROIs and report images into
 * outdir_spotfinder and appends its row to the outfile_summary CSV. The inputs that match a
 * SpotFinder field are set on it; all of them are recorded in the row.
 */

import de.dalrano.liveim.SpotFinder
import ij.IJ

def inputs = [imgpath: imgpath, best_zslice_method: best_zslice_method, zproj: zproj, sigma: sigma,
              prominence: prominence, thrfactor: thrfactor, thr_mask: thr_mask, spot_dilation: spot_dilation,
              min_area_mask: min_area_mask, shrink_mask: shrink_mask, refine_diameter: refine_diameter]

def spotFinder = new SpotFinder(prominenceLevelFindMaxima: prominence, thrFactorPoints: thrfactor,
        thresholdNucleiMask: thr_mask, morphoRadius: spot_dilation, minAreaMask: min_area_mask,
        maskErosion: -shrink_mask)

def imp = IJ.openImage(imgpath)
def name = imp.getTitle().replaceFirst(/\.tif$/, "")
def result = spotFinder.run(imp)
if (result == null) {
    IJ.log("No cell mask found in " + name + ", no summary row written")
    return
}

def report = spotFinder.visualReport(result)
spotFinder.getRoiManager(false).runCommand("Save", new File(outdir_spotfinder, name + "_rois.zip").getPath())
report.each { key, reportImp ->
    IJ.saveAsTiff(reportImp, new File(outdir_spotfinder, name + "_" + key + ".tif").getPath())
}

def counts = [:]
[best: result.roisBest, sub: result.roisSub].each { id, rois ->
    rois.refinedPoints.each { kind, points -> counts["spots_" + kind + "_" + id] = points.size() }
}
def row = [image: name] + spotFinder.parReport() + inputs + counts
def summary = new File(outfile_summary)
if (!summary.exists()) {
    summary << row.keySet().join(",") + "\n"
}
summary << row.values().join(",") + "\n"
