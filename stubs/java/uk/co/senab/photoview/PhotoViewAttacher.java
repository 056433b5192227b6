// Stand-in for Chris Banes' PhotoView 1.3 (uk.co.senab.photoview, not served): the tap callback it declares.
package uk.co.senab.photoview;

import android.view.View;

/** Holds the photo-tap callback of {@link PhotoView}. */
public final class PhotoViewAttacher {

    private PhotoViewAttacher() {
    }

    /** Told of a single tap on the photo (x and y as fractions of its size) or beside it. */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }
}
