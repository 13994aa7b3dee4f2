/*
 * Takes the spots of the open image "Ch2" in its best slice and in the next one, and links them
 * with SpotTracker.
 */

import de.dalrano.liveim.SpotFinder
import de.dalrano.liveim.SpotTracker
import ij.WindowManager

def spotFinder = new SpotFinder()
def imp = WindowManager.getImage("Ch2")
def mask = spotFinder.createMaskFromSlices(imp)
int bestZ = spotFinder.getBestZSlice(imp, mask, 100, 2, 5).zPos
def points = [bestZ, bestZ + 1].collect { z ->
    def slice = spotFinder.zproj(imp, "MAX", [z, z])
    def inCell = spotFinder.maskPoints(spotFinder.runFindMaxima(slice, spotFinder.prominenceLevelFindMaxima), mask)
    spotFinder.filterPoints(inCell, slice, "Otsu", spotFinder.thrFactorPoints)
}
new SpotTracker().test(imp, points[0], points[1])
