/*
 * Finds the spots of the open images "Ch2" and then "Ch1", the second with the masks and best
 * slice of the first, and shows each channel's report images with its ROIs.
 */

import de.dalrano.liveim.SpotFinder
import ij.WindowManager

def spotFinder = new SpotFinder()
[Ch2: false, Ch1: true].each { title, useMasks ->
    def result = spotFinder.run(WindowManager.getImage(title), useMasks)
    spotFinder.visualReport(result).each { key, reportImp ->
        reportImp.setTitle(title + " " + key)
        spotFinder.getRoiManager(false).moveRoisToOverlay(reportImp)
        reportImp.show()
    }
}
