// Stand-in for the Highlight guide-overlay library (zhy.com.highlight; not served): the callbacks this app uses.
package zhy.com.highlight.interfaces;

/**
 * Callbacks of a {@link zhy.com.highlight.HighLight} guide overlay.
 */
public interface HighLightInterface {

    /** Told once the anchor has been laid out, so highlights can be added at measured positions. */
    interface OnLayoutCallback {
        void onLayouted();
    }

    /** Told when the overlay is clicked. */
    interface OnClickCallback {
        void onClick();
    }
}
