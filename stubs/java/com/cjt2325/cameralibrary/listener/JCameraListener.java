// Stand-in for CJT2325's CameraView library (com.cjt2325.cameralibrary, not served): the result callback.
package com.cjt2325.cameralibrary.listener;

import android.graphics.Bitmap;

/** Told of a taken picture, or of a recorded video (file, length in ms, first frame). */
public interface JCameraListener {
    void captureSuccess(Bitmap bitmap);

    void recordSuccess(String url, long recordTime, Bitmap firstFrame);
}
