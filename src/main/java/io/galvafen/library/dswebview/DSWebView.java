/*
 * A WebView that lets page script call methods of registered Java objects. The page calls
 * _dsbridge.call(method, argsJson) on WebView's bridge thread. dispatch splits the name into a
 * namespace and a method, finds the object in javascriptObjects and invokes its
 * @JavascriptInterface method by reflection. A synchronous method's result comes back at once as a
 * {"code","data"} JSON string. An asynchronous method runs on the main thread and answers later
 * through a PageCompletionHandler, which evaluates script that calls the page's window callback.
 * init installs wrapper clients that inject the dsBridge helper after each page load, drive the
 * progress bar and forward every callback to the caller's clients; destroy stops further results
 * and bridge calls.
 */
package io.galvafen.library.dswebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * WebView with a JavaScript bridge: the page calls public {@link JavascriptInterface} methods of
 * the objects registered with {@link #addJavascriptObject(Object, String)}, either
 * synchronously, {@code m(Object arg)}, or asynchronously, {@code m(Object arg, CompletionHandler h)}.
 * It can also show a thin loading progress bar at the top.
 *
 * <p>Page side: the native object {@code window._dsbridge.call(method, argsJson)}, where method is
 * "namespace.method" or "method" and argsJson is {@code {"data": arg, "_dscbstub": "callbackName"}};
 * once a page has finished loading, {@code dsBridge.call(method, arg, callback)} wraps it.
 * Built-in methods in namespace "_dsb": {@code setTitle} and {@code closePage}, forwarded to the
 * {@link BridgeWebListener}.
 */
public class DSWebView extends WebView {
    private static final String TAG = "DSWebView";

    /** Name of the native object the page sees. */
    private static final String BRIDGE_NAME = "_dsbridge";

    /** Namespace of the methods the WebView itself answers. */
    private static final String BUILT_IN_NAMESPACE = "_dsb";

    /** Height of the progress bar in dp. */
    private static final int PROGRESS_BAR_HEIGHT_DP = 3;

    /** Only plain identifiers are accepted as callback names, as they are written into script. */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    /** Page-side helper: dsBridge.call(method, arg, callback) over window._dsbridge. */
    private static final String BRIDGE_SCRIPT =
            "(function(){"
            + "if(window.dsBridge&&window.dsBridge._injected){return;}"
            + "var seq=0;"
            + "window.dsBridge={_injected:true,"
            + "call:function(method,arg,cb){"
            + "if(typeof arg==='function'){cb=arg;arg=null;}"
            + "var args={data:arg===undefined?null:arg};"
            + "if(typeof cb==='function'){"
            + "var name='_dscb'+(seq++)+'_'+new Date().getTime();"
            + "window[name]=function(res){cb(res?res.data:res);};"
            + "args._dscbstub=name;}"
            + "var ret=window." + BRIDGE_NAME + ".call(method,JSON.stringify(args));"
            + "try{ret=JSON.parse(ret);}catch(e){return ret;}"
            + "return ret?ret.data:ret;}};"
            + "})();";

    /**
     * Maps a namespace to its bridge object: "" holds top-level methods and "_dsb" the built-in
     * ones. It is a concurrent map because dispatch reads it on the bridge thread while
     * registration and destroy may change it on another thread.
     */
    private final Map<String, Object> javascriptObjects = new ConcurrentHashMap<>();
    /**
     * All work that runOnMainThread posts goes through this handler, so destroy can drop what is
     * still queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The caller's clients, which the wrappers forward to. A null client is replaced by a plain
     * default, so forwarding needs no null checks.
     */
    private WebViewClient userWebViewClient = new WebViewClient();
    private WebChromeClient userWebChromeClient = new WebChromeClient();
    /**
     * Read on each built-in "_dsb" call; destroy sets it back to null.
     */
    private BridgeWebListener bridgeWebListener;

    private ProgressBar progressBar;
    private boolean showProgressBar;
    /**
     * Volatile because posted runnables read it on the main thread before they evaluate result
     * script.
     */
    private volatile boolean destroyed;

    public DSWebView(Context context) {
        super(context);
        init();
    }

    public DSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DSWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        // Bridge calls and the injected helper script need JavaScript.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // super is called directly, so the page sees only BridgeInterface under "_dsbridge". Every
        // other object is reached through its call method and javascriptObjects.
        super.addJavascriptInterface(new BridgeInterface(), BRIDGE_NAME);
        // Registered before any page loads, so "_dsb.setTitle" and "_dsb.closePage" resolve from
        // the start. A later addJavascriptObject with namespace "_dsb" would replace this object.
        javascriptObjects.put(BUILT_IN_NAMESPACE, new BuiltInMethods());
        // super is required here: this class's own setWebViewClient and setWebChromeClient only
        // store the caller's client, so calling them would leave the wrappers uninstalled.
        super.setWebViewClient(new BridgeWebViewClient());
        super.setWebChromeClient(new BridgeWebChromeClient());
    }

    /**
     * Registers obj's public {@link JavascriptInterface} methods under namespace ("" for the
     * top level), replacing an object registered there before.
     */
    public void addJavascriptObject(Object obj, String namespace) {
        // A null object is ignored, and any object already registered under namespace stays.
        if (obj == null) {
            return;
        }
        // A null namespace means the top level, which dispatch uses for method names without a
        // dot.
        javascriptObjects.put(namespace == null ? "" : namespace, obj);
    }

    public void setBridgeWebListener(BridgeWebListener listener) {
        this.bridgeWebListener = listener;
    }

    /**
     * Shows (or hides) a thin horizontal progress bar at the top while a page loads.
     */
    public void setShowProgressBar(boolean show) {
        this.showProgressBar = show;
        // The bar is created here so it exists before the first onProgressChanged; updateProgress
        // does nothing while progressBar is null.
        if (show) {
            ensureProgressBar();
        } else if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * This creates the bar even when showProgressBar is false. The bar then stays hidden until
     * setShowProgressBar(true), because updateProgress checks that flag.
     */
    public void setProgressBarDrawable(Drawable drawable) {
        ensureProgressBar();
        progressBar.setProgressDrawable(drawable);
    }

    /**
     * Turns on remote debugging (chrome://inspect) for the app's WebViews.
     */
    public void setWebViewDebuggingEnabled(boolean enabled) {
        WebView.setWebContentsDebuggingEnabled(enabled);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The client is stored for forwarding, not installed, so the BridgeWebViewClient from init
        // stays in place and keeps injecting the helper script after each load.
        userWebViewClient = client == null ? new WebViewClient() : client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        userWebChromeClient = client == null ? new WebChromeClient() : client;
    }

    @Override
    public void destroy() {
        // Set before the cleanup, so a result runnable that runs after this point skips
        // evaluateJavascript.
        destroyed = true;
        // Drops async method calls and result scripts that dispatch and PageCompletionHandler
        // queued and that have not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        // Once cleared, every bridge call, including the "_dsb" ones, finds no target and gets
        // code -1.
        javascriptObjects.clear();
        bridgeWebListener = null;
        super.destroy();
    }

    @SuppressWarnings("deprecation")
    private void ensureProgressBar() {
        // Only one bar is ever added as a child, however often setShowProgressBar or
        // setProgressBarDrawable is called.
        if (progressBar != null) {
            return;
        }
        // The horizontal style gives a determinate bar. With max 100, WebChromeClient's
        // newProgress values from 0 to 100 map onto it directly.
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        // Converts 3 dp to pixels. For example, a display with density 2.0 gives 6 px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                PROGRESS_BAR_HEIGHT_DP, getResources().getDisplayMetrics());
        // WebView extends AbsoluteLayout, so the bar can be placed at an explicit position: the
        // current scroll offset, which is the visible top.
        addView(progressBar, new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, getScrollX(), getScrollY()));
    }

    private void updateProgress(int newProgress) {
        // Progress is ignored while the bar is switched off or was never created.
        if (!showProgressBar || progressBar == null) {
            return;
        }
        // 100 means the load is complete, so the bar hides. Lower values show it partly filled;
        // for example, 40 fills 40 of 100.
        if (newProgress >= 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }
    }

    /**
     * Children of a WebView scroll with the page, so the bar is moved back to the visible top.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (progressBar != null && progressBar.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
            // The bar moves to the new scroll position so it stays at the visible top. For
            // example, after scrolling to t = 800 the bar sits at y = 800 in content coordinates.
            lp.x = l;
            lp.y = t;
            progressBar.setLayoutParams(lp);
        }
        // super runs after the bar is repositioned, so any listener called from it sees the bar
        // already moved.
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once. From the bridge thread it is posted
        // through mainHandler, where destroy can cancel it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void injectBridgeScript() {
        // The script returns early when window.dsBridge._injected is set, so running it after
        // every page finish keeps an existing helper on that page.
        evaluateJavascript(BRIDGE_SCRIPT, null);
    }

    /**
     * Builds the {"code": code, "data": data} reply; data is converted with JSONObject.wrap.
     */
    private static String reply(int code, Object data) {
        // A JSONException leaves a partly filled object, which is still turned into text, so the
        // caller gets a JSON string in every case.
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // Null becomes JSON null; other values go through JSONObject.wrap. When wrap gives
            // null, the value's String.valueOf text is sent instead. For example, reply(0, 5)
            // gives {"code":0,"data":5} and reply(-1, "") gives {"code":-1,"data":""}.
            Object wrapped = data == null ? JSONObject.NULL : JSONObject.wrap(data);
            json.put("data", wrapped == null ? String.valueOf(data) : wrapped);
        } catch (JSONException e) {
            Log.e(TAG, "reply", e);
        }
        return json.toString();
    }

    /**
     * Finds the method for "namespace.method" (or "method" in namespace "") and runs it:
     * with a CompletionHandler on the main thread, otherwise on the calling (bridge) thread
     * with its result returned.
     */
    private String dispatch(String methodName, String argsJson) {
        if (methodName == null) {
            // A missing method name gets the same reply as an unknown method: code -1 with empty
            // data.
            return reply(-1, "");
        }
        // Splits at the last dot: "a.b.c" is method "c" in namespace "a.b", and "getInfo" is
        // method "getInfo" in namespace "".
        int dot = methodName.lastIndexOf('.');
        String namespace = dot < 0 ? "" : methodName.substring(0, dot);
        String name = dot < 0 ? methodName : methodName.substring(dot + 1);
        final Object target = javascriptObjects.get(namespace);
        if (target == null) {
            Log.w(TAG, "no object registered for namespace \"" + namespace + "\" (" + methodName + ")");
            return reply(-1, "");
        }

        // These defaults hold when argsJson is missing, empty or malformed: the method gets
        // JSONObject.NULL and no callback is set.
        Object data = JSONObject.NULL;
        String callbackName = null;
        if (argsJson != null && !argsJson.isEmpty()) {
            try {
                JSONObject args = new JSONObject(argsJson);
                // JSON null (or a missing argument) stays JSONObject.NULL, which is never null,
                // so methods declared with a non-null parameter can still be called.
                Object value = args.opt("data");
                if (value != null) {
                    data = value;
                }
                // A stub that is missing or is not a plain identifier is dropped. The method still
                // runs, but no result is sent back. For example, "_dscb3_42" matches, while "a;b"
                // does not.
                String stub = args.optString("_dscbstub", "");
                if (CALLBACK_NAME.matcher(stub).matches()) {
                    callbackName = stub;
                }
            } catch (JSONException e) {
                Log.w(TAG, "bad arguments for " + methodName + ": " + argsJson, e);
            }
        }

        // The two-parameter form is tried first, so an object whose annotated methods include both
        // m(Object, CompletionHandler) and m(Object) is called asynchronously.
        Method asyncMethod = findMethod(target, name, Object.class, CompletionHandler.class);
        if (asyncMethod != null) {
            final Method method = asyncMethod;
            final Object arg = data;
            // The handler is made even when callbackName is null; in that case its methods send
            // nothing.
            final CompletionHandler<Object> handler = new PageCompletionHandler(callbackName);
            // Async methods run on the main thread, so they can touch views. The page gets only
            // the immediate reply below.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.invoke(target, arg, handler);
                    } catch (Exception e) {
                        Log.e(TAG, "call " + method.getName() + " failed", unwrap(e));
                    }
                }
            });
            // From the bridge thread this is returned before the method has run; the actual result
            // reaches the page later through the handler.
            return reply(0, null);
        }

        Method syncMethod = findMethod(target, name, Object.class);
        if (syncMethod != null) {
            try {
                // Runs on the calling thread, which for page calls is the bridge thread. The
                // method's return value becomes data, and a void method gives JSON null.
                return reply(0, syncMethod.invoke(target, data));
            } catch (Exception e) {
                // unwrap makes the log show the exception thrown inside the method rather than the
                // reflection wrapper.
                Log.e(TAG, "call " + methodName + " failed", unwrap(e));
                return reply(-1, "");
            }
        }
        // Reached when the namespace exists but has no annotated method with either signature; the
        // page gets code -1.
        Log.w(TAG, "no @JavascriptInterface method " + methodName);
        return reply(-1, "");
    }

    private static Method findMethod(Object target, String name, Class<?>... parameterTypes) {
        try {
            // getMethod finds only public methods, inherited ones included, with exactly these
            // parameter types. A method declared as m(String) therefore does not match.
            Method method = target.getClass().getMethod(name, parameterTypes);
            // A public method without the annotation cannot be called from the page.
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                return null;
            }
            // Public methods of non-public classes (e.g. anonymous objects) need this to be invoked.
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * InvocationTargetException wraps what the invoked method threw. Its cause is returned when
     * present; otherwise the exception itself is returned.
     */
    private static Throwable unwrap(Exception e) {
        return e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
    }

    private static Activity findActivity(Context context) {
        // Walks down the base contexts until an Activity turns up. It returns null for an
        // application context, and closePage then finishes nothing.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The one object added with addJavascriptInterface; everything goes through call. */
    public class BridgeInterface {
        @JavascriptInterface
        public String call(String methodName, String argsJson) {
            return dispatch(methodName, argsJson);
        }
    }

    /** Sends results to window[callbackName] in the page, on the main thread. */
    private class PageCompletionHandler implements CompletionHandler<Object> {
        private final String callbackName;

        PageCompletionHandler(String callbackName) {
            this.callbackName = callbackName;
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            send(value, false);
        }

        private void send(Object value, boolean last) {
            // Without a valid callback name from dispatch there is no page function to call, so
            // results are dropped.
            if (callbackName == null) {
                return;
            }
            // callbackName passed the CALLBACK_NAME check in dispatch, so it is a plain identifier
            // and is written into the script unchanged.
            String cb = "window." + callbackName;
            // For callback _dscb3_42, complete("ok") builds
            // if(window._dscb3_42){window._dscb3_42({"code":0,"data":"ok"});delete
            // window._dscb3_42;}. setProgressData leaves out the delete, so the callback can be
            // called again.
            final String script = "if(" + cb + "){" + cb + "(" + reply(0, value) + ");"
                    + (last ? "delete " + cb + ";" : "") + "}";
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, not when it was posted, so a result that
                    // arrives after destroy is dropped.
                    if (!destroyed) {
                        evaluateJavascript(script, null);
                    }
                }
            });
        }
    }

    /** Namespace "_dsb": the calls the WebView answers itself through the BridgeWebListener. */
    public class BuiltInMethods {
        /**
         * Has the async signature, so dispatch calls it on the main thread and passes the
         * PageCompletionHandler, whose complete answers the page's callback.
         */
        @JavascriptInterface
        @SuppressWarnings("unchecked")
        public void setTitle(Object msg, CompletionHandler handler) {
            // Without a listener the handler is not completed, so the page callback is not called.
            if (bridgeWebListener != null) {
                bridgeWebListener.setTitle(msg, (CompletionHandler<String>) handler);
            }
        }

        @JavascriptInterface
        public void closePage(final Object msg) {
            // Built-in closePage takes a single parameter, so dispatch runs it synchronously on
            // the bridge thread; finishing the Activity is moved to the main thread here.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The listener is read once into a local, because destroy may set the field to
                    // null in between.
                    BridgeWebListener listener = bridgeWebListener;
                    // No listener, or a listener that returns true, finishes the Activity; false
                    // keeps the page open.
                    if (listener == null || listener.onClose(msg)) {
                        Activity activity = findActivity(getContext());
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }
            });
        }
    }

    /** Injects the page-side helper and forwards everything to the caller's WebViewClient. */
    private class BridgeWebViewClient extends WebViewClient {
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return userWebViewClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return userWebViewClient.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            userWebViewClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Injected after each load because a new page starts without window.dsBridge, while
            // window._dsbridge is provided by the Java interface on every page.
            injectBridgeScript();
            userWebViewClient.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            userWebViewClient.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            userWebViewClient.onPageCommitVisible(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return userWebViewClient.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return userWebViewClient.shouldInterceptRequest(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            userWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            userWebViewClient.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            userWebViewClient.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            userWebViewClient.onFormResubmission(view, dontResend, resend);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            userWebViewClient.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            userWebViewClient.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            userWebViewClient.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            userWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return userWebViewClient.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            userWebViewClient.onUnhandledKeyEvent(view, event);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            userWebViewClient.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            userWebViewClient.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            return userWebViewClient.onRenderProcessGone(view, detail);
        }
    }

    /** Drives the progress bar and forwards everything to the caller's WebChromeClient. */
    private class BridgeWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is updated before forwarding, so it tracks loading whatever the caller's
            // client does.
            updateProgress(newProgress);
            userWebChromeClient.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            userWebChromeClient.onReceivedTitle(view, title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            userWebChromeClient.onReceivedIcon(view, icon);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            userWebChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            userWebChromeClient.onShowCustomView(view, callback);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            userWebChromeClient.onShowCustomView(view, requestedOrientation, callback);
        }

        @Override
        public void onHideCustomView() {
            userWebChromeClient.onHideCustomView();
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return userWebChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public void onRequestFocus(WebView view) {
            userWebChromeClient.onRequestFocus(view);
        }

        @Override
        public void onCloseWindow(WebView window) {
            userWebChromeClient.onCloseWindow(window);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return userWebChromeClient.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return userWebChromeClient.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return userWebChromeClient.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return userWebChromeClient.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            userWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            userWebChromeClient.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            userWebChromeClient.onPermissionRequest(request);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            userWebChromeClient.onPermissionRequestCanceled(request);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return userWebChromeClient.onConsoleMessage(consoleMessage);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return userWebChromeClient.getDefaultVideoPoster();
        }

        @Override
        public View getVideoLoadingProgressView() {
            return userWebChromeClient.getVideoLoadingProgressView();
        }

        @Override
        public void getVisitedHistory(ValueCallback<String[]> callback) {
            userWebChromeClient.getVisitedHistory(callback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return userWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }
}
