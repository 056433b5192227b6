package io.library.android.loading;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows loading / failed / empty placeholder views over an activity's content or over a single view.
 */
public class Gloading {

    public static final int STATUS_LOADING = 1;
    public static final int STATUS_LOAD_SUCCESS = 2;
    public static final int STATUS_LOAD_FAILED = 3;
    public static final int STATUS_EMPTY_DATA = 4;

    private static final String TAG = "Gloading";

    private static volatile Gloading defaultInstance;
    private static boolean debug = false;

    private Adapter adapter;

    /**
     * Builds the view shown for a status. convertView is the view this holder showed last (any
     * status), or null; reuse it when possible.
     */
    public interface Adapter {
        View getView(Holder holder, View convertView, int status);
    }

    /**
     * Click callback for the placeholder views; receives the status the view was showing.
     */
    public interface StatusClick {
        void clickWithStatus(int status);
    }

    private Gloading() {
    }

    /**
     * Turns logging of status changes and adapter problems on or off.
     */
    public static void debug(boolean debug) {
        Gloading.debug = debug;
    }

    /**
     * Sets the adapter used by the default instance.
     */
    public static void initDefault(Adapter adapter) {
        getDefault().adapter = adapter;
    }

    public static Gloading getDefault() {
        if (defaultInstance == null) {
            synchronized (Gloading.class) {
                if (defaultInstance == null) {
                    defaultInstance = new Gloading();
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Status views are placed over the activity's content frame (android.R.id.content).
     */
    public Holder wrap(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return new Holder(adapter, activity, content);
    }

    /**
     * The view is replaced in its parent by a FrameLayout holding the view, with the same layout
     * params; status views are placed over it. The view must already have a parent.
     */
    public Holder wrap(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) {
            throw new IllegalStateException("Gloading: the view to wrap has no parent");
        }
        FrameLayout wrapper = new FrameLayout(view.getContext());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        wrapper.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (params != null) {
            parent.addView(wrapper, index, params);
        } else {
            parent.addView(wrapper, index);
        }
        return new Holder(adapter, view.getContext(), wrapper);
    }

    /**
     * One wrapped area. It keeps a single status view, which the adapter may reuse for every status.
     */
    public static class Holder {
        private final Adapter adapter;
        private final Context context;
        private final ViewGroup wrapper;
        private View statusView;
        private StatusClick statusClick;
        private Map<Integer, Object> data;

        private Holder(Adapter adapter, Context context, ViewGroup wrapper) {
            this.adapter = adapter;
            this.context = context;
            this.wrapper = wrapper;
        }

        /**
         * Callback for clicks on the status views (for example retry).
         */
        public Holder withStatusClick(StatusClick statusClick) {
            this.statusClick = statusClick;
            return this;
        }

        /**
         * Attaches data for one status; the adapter reads it through getData().get(status).
         */
        public Holder withData(int status, Object statusData) {
            if (data == null) {
                data = new HashMap<>();
            }
            data.put(status, statusData);
            return this;
        }

        public void showLoading() {
            showLoadingStatus(STATUS_LOADING);
        }

        public void showLoadSuccess() {
            showLoadingStatus(STATUS_LOAD_SUCCESS);
        }

        public void showLoadFailed() {
            showLoadingStatus(STATUS_LOAD_FAILED);
        }

        public void showEmpty() {
            showLoadingStatus(STATUS_EMPTY_DATA);
        }

        /**
         * Asks the adapter for the view of this status and puts it on top of the wrapped content.
         */
        public void showLoadingStatus(int status) {
            if (adapter == null) {
                if (debug) {
                    Log.e(TAG, "no adapter: call Gloading.initDefault first");
                }
                return;
            }
            if (wrapper == null) {
                if (debug) {
                    Log.e(TAG, "nothing to wrap");
                }
                return;
            }
            View view = adapter.getView(this, statusView, status);
            if (view == null) {
                if (debug) {
                    Log.e(TAG, adapter.getClass().getName() + " returned no view for status " + status);
                }
                return;
            }
            if (view != statusView || view.getParent() != wrapper) {
                if (statusView != null && statusView != view) {
                    wrapper.removeView(statusView);
                }
                ViewGroup oldParent = (ViewGroup) view.getParent();
                if (oldParent != null) {
                    oldParent.removeView(view);
                }
                wrapper.addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            view.bringToFront();
            statusView = view;
            if (debug) {
                Log.d(TAG, "status " + status + " shown in " + context.getClass().getSimpleName());
            }
        }

        public Context getContext() {
            return context;
        }

        public StatusClick getStatusClick() {
            return statusClick;
        }

        public Map<Integer, Object> getData() {
            return data;
        }
    }
}
