/*
 * Shows one image full screen in a zoomable photo view, loaded from an intent extra that holds a
 * local file path or, failing that, a URL. A bundled default drawable serves as the placeholder,
 * or as the only image when neither extra is given. Every touch passes through a drag-to-close
 * helper before normal dispatch, and a vertical drag-close or a tap on the image ends the
 * activity. dispatchTouchEvent depends on the helper built in initView.
 */
package com.elvedor.android.im.easeui.ui;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.elvedor.android.commonres.util.DragCloseHelper;
import com.elvedor.android.im.easeui.R;

import io.galvafen.library.mvp.util.StatusBarUtils;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class EaseShowBigImageActivity extends EaseBaseActivity {

    private PhotoView   pvp_photo;
    private DragCloseHelper dragCloseHelper;
    /**
     * Shown while Glide loads, and shown alone when no path or URL arrives.
     */
    private int default_res = R.drawable.ease_default_image;

    @Override
    public int getLayoutResourceId() {
        return R.layout.ease_activity_show_big_image;
    }

    @Override
    public void initView() {
        StatusBarUtils.setTranslucentImage(this);
        pvp_photo = findViewById(R.id.pvp_photo);
        // Zoom runs from 1x (fit) through a 5x middle step to 15x; intercept below compares the
        // current scale against this minimum of 1.
        pvp_photo.setMaximumScale(15f);
        pvp_photo.setMinimumScale(1f);
        pvp_photo.setMediumScale(5f);
        final FrameLayout previewLayout = findViewById(R.id.iPreviewFl);

        // Every touch reaches this helper through dispatchTouchEvent, so it has to exist before
        // touches arrive.
        dragCloseHelper = new DragCloseHelper(this);
        dragCloseHelper.setShareElementMode(true);
        dragCloseHelper.setDragCloseViews(previewLayout, pvp_photo);
        dragCloseHelper.setDragCloseListener(new DragCloseHelper.DragCloseListener() {
            @Override
            public void dragCancel() {
            }

            @Override
            public void dragStart() {
            }

            @Override
            public void dragging(float percent) {
            }

            // Only a vertical close finishes the screen; a close in any other direction is
            // ignored.
            @Override
            public void dragClose(boolean vertical) {
                if (vertical) {
                    onBackPressed();
                }
            }

            // True whenever the scale is anything other than exactly 1, so any zoomed state is
            // reported apart from the unzoomed fit state.
            @Override
            public boolean intercept() {
                if (pvp_photo.getScale() != 1) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void initListener() {
        pvp_photo.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v1) {
                onBackPressed();//点击查看大图 关闭界面
            }

            // Taps outside the image bounds do nothing.
            @Override
            public void onOutsidePhotoTap() {
            }
        });
    }

    @Override
    public void initData() {
        // A local path wins when both extras are set; missing or empty strings count as absent.
        String imagePath = getIntent().getStringExtra("imagePath");
        String imageUrl = getIntent().getStringExtra("imageUrl");

        if (!TextUtils.isEmpty(imagePath)) {
            Glide.with(this).load(new File(imagePath)).placeholder(default_res).into(pvp_photo);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).placeholder(default_res).into(pvp_photo);
        } else {
            pvp_photo.setImageResource(default_res);
        }
    }

    /**
     * Drag-close and photo tap both come here, so both end the activity with a plain finish.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The helper sees each event first; an event it consumes never reaches the photo view.
        if (dragCloseHelper.handleEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
