package io.galvafen.library.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests one runtime permission for an activity or fragment and reports the outcome through
 * {@link RequestPermission}.
 */
public class RuntimePermissionUtil {

    private static final String FRAGMENT_TAG = "io.galvafen.library.rxpermissions.RuntimePermissionUtil";

    /** Receives the outcome of {@link #requestSinglePermission(String, String, RequestPermission)}. */
    public interface RequestPermission {

        /** The permission is granted. */
        void onRequestPermissionSuccess();

        /** The user denied the permission; asking again may show the system dialog. */
        void onRequestPermissionFailure(String permissionName);

        /** The user denied the permission and the system will not ask again. */
        void onRequestPermissionFailureWithAskNeverAgain(String permissionName);
    }

    private final FragmentActivity activity;
    private final Fragment fragment;

    public RuntimePermissionUtil(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RuntimePermissionUtil(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /**
     * Reports success at once if the permission is already granted. Otherwise shows the
     * explanation as a Toast (when not empty), asks the system for the permission and reports
     * the user's answer. A denial after which the system will not show its dialog again (its
     * rationale flag is false) is reported as "ask never again".
     */
    public void requestSinglePermission(String permission, String explanation, RequestPermission callback) {
        Context context = activity != null ? activity : fragment.getContext();
        if (context == null) {
            callback.onRequestPermissionFailure(permission);
            return;
        }
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onRequestPermissionSuccess();
            return;
        }
        FragmentManager fragmentManager = obtainFragmentManager();
        if (fragmentManager == null) {
            callback.onRequestPermissionFailure(permission);
            return;
        }
        if (!TextUtils.isEmpty(explanation)) {
            Toast.makeText(context, explanation, Toast.LENGTH_LONG).show();
        }
        obtainRequestFragment(fragmentManager).request(permission, callback);
    }

    @Nullable
    private FragmentManager obtainFragmentManager() {
        FragmentManager fragmentManager;
        if (activity != null) {
            fragmentManager = activity.getSupportFragmentManager();
        } else if (fragment.isAdded()) {
            fragmentManager = fragment.getChildFragmentManager();
        } else {
            return null;
        }
        return fragmentManager.isDestroyed() ? null : fragmentManager;
    }

    private static PermissionRequestFragment obtainRequestFragment(FragmentManager fragmentManager) {
        Fragment existing = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (existing instanceof PermissionRequestFragment) {
            return (PermissionRequestFragment) existing;
        }
        PermissionRequestFragment requestFragment = new PermissionRequestFragment();
        try {
            fragmentManager.beginTransaction().add(requestFragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            // The manager is in the middle of its own transactions; the fragment is added
            // asynchronously and sends its queued request once it is created.
            fragmentManager.beginTransaction().add(requestFragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
        return requestFragment;
    }

    /**
     * Headless fragment that sends permission requests and receives their results.
     */
    public static class PermissionRequestFragment extends Fragment {

        private final List<PendingRequest> waiting = new ArrayList<>();
        private final Map<Integer, PendingRequest> sent = new HashMap<>();
        private int lastRequestCode;

        public PermissionRequestFragment() {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            List<PendingRequest> toSend = new ArrayList<>(waiting);
            waiting.clear();
            for (PendingRequest request : toSend) {
                send(request);
            }
        }

        void request(String permission, RequestPermission callback) {
            PendingRequest request = new PendingRequest(permission, callback);
            if (isAdded()) {
                send(request);
            } else {
                waiting.add(request);
            }
        }

        @SuppressWarnings("deprecation")
        private void send(PendingRequest request) {
            // Request codes stay within 8 bits, as older fragment hosts require.
            lastRequestCode = lastRequestCode % 0xFF + 1;
            sent.put(lastRequestCode, request);
            requestPermissions(new String[]{request.permission}, lastRequestCode);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            PendingRequest request = sent.remove(requestCode);
            if (request == null) {
                return;
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                request.callback.onRequestPermissionSuccess();
            } else if (grantResults.length > 0 && !shouldShowRequestPermissionRationale(request.permission)) {
                request.callback.onRequestPermissionFailureWithAskNeverAgain(request.permission);
            } else {
                // A denial the system may ask about again, or an interrupted request (no results).
                request.callback.onRequestPermissionFailure(request.permission);
            }
        }
    }

    private static final class PendingRequest {
        final String permission;
        final RequestPermission callback;

        PendingRequest(String permission, RequestPermission callback) {
            this.permission = permission;
            this.callback = callback;
        }
    }
}
