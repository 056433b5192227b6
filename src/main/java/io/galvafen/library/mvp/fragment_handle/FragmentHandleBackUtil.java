package io.galvafen.library.mvp.fragment_handle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Offers a Back press to an activity's visible fragments before the activity handles it.
 */
public final class FragmentHandleBackUtil {

    private FragmentHandleBackUtil() {
    }

    /**
     * Offers Back to the activity's visible fragments, deepest first: a fragment's own child
     * fragments, then its child back stack, then the fragment itself if it implements
     * {@link FragmentBackHandler}. Last, the activity's own fragment back stack is popped.
     *
     * @return true if something consumed the Back press
     */
    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        if (fragmentManager.isDestroyed()) {
            return false;
        }
        List<Fragment> fragments = fragmentManager.getFragments();
        // The most recently added fragment is offered Back first.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (isFragmentBackHandled(fragments.get(i))) {
                return true;
            }
        }
        if (fragmentManager.getBackStackEntryCount() > 0 && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static boolean isFragmentBackHandled(Fragment fragment) {
        if (fragment == null || !fragment.isAdded() || !fragment.isVisible() || !fragment.getUserVisibleHint()) {
            return false;
        }
        if (handleBackPress(fragment.getChildFragmentManager())) {
            return true;
        }
        return fragment instanceof FragmentBackHandler && ((FragmentBackHandler) fragment).onBackPressed();
    }
}
