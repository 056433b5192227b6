// Stand-in for CJT2325's CameraView library (com.cjt2325.cameralibrary, not served). There is no
// camera here: the shutter button hands over a plain picture the size of the view.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;

/**
 * A camera screen with a shutter button ("拍照") and a back button ("返回"). Without a camera the
 * shutter gives the listener a solid grey picture the size of the view (640×480 before layout);
 * nothing is recorded, so recordSuccess is never called.
 */
public class JCameraView extends FrameLayout {
    public static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    public static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    public static final int BUTTON_STATE_BOTH = 0x103;

    public static final int MEDIA_QUALITY_HIGH = 20 * 100000;
    public static final int MEDIA_QUALITY_MIDDLE = 16 * 100000;
    public static final int MEDIA_QUALITY_LOW = 12 * 100000;

    private JCameraListener jCameraListener;
    private ClickListener leftClickListener;
    private String saveVideoPath;
    private int features = BUTTON_STATE_BOTH;
    private int mediaQuality = MEDIA_QUALITY_MIDDLE;
    private boolean previewing;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        Button shutter = new Button(context);
        shutter.setText("拍照");
        shutter.setOnClickListener(v -> capture());
        addView(shutter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        Button back = new Button(context);
        back.setText("返回");
        back.setOnClickListener(v -> {
            if (leftClickListener != null) {
                leftClickListener.onClick();
            }
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START));
    }

    public void setJCameraLisenter(JCameraListener listener) {
        jCameraListener = listener;
    }

    public void setLeftClickListener(ClickListener listener) {
        leftClickListener = listener;
    }

    public void setSaveVideoPath(String path) {
        saveVideoPath = path;
    }

    public void setFeatures(int features) {
        this.features = features;
    }

    public void setMediaQuality(int quality) {
        mediaQuality = quality;
    }

    /** Opens the (missing) camera: the shutter works only between onResume and onPause. */
    public void onResume() {
        previewing = true;
    }

    public void onPause() {
        previewing = false;
    }

    /** Takes the picture, when pictures are among the features and the view is showing. */
    public void capture() {
        if (!previewing || jCameraListener == null || (features & 0x1) == 0) {
            return;
        }
        int width = getWidth() > 0 ? getWidth() : 640;
        int height = getHeight() > 0 ? getHeight() : 480;
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        jCameraListener.captureSuccess(picture);
    }
}
