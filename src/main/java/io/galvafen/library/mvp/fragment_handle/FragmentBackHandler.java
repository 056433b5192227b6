package io.galvafen.library.mvp.fragment_handle;

/**
 * Implemented by a Fragment that wants to handle the Back key itself.
 */
public interface FragmentBackHandler {

    /**
     * @return true if the fragment consumed the Back press
     */
    boolean onBackPressed();
}
