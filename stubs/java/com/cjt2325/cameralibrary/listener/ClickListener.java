// Stand-in for CJT2325's CameraView library (com.cjt2325.cameralibrary, not served): a button callback.
package com.cjt2325.cameralibrary.listener;

/** Told when a button of the camera view is clicked. */
public interface ClickListener {
    void onClick();
}
