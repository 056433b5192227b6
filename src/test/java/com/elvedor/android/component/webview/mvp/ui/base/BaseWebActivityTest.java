/*
 * Opens BaseWebActivity the way a tapped NoUnderLineClickSpan does, and stands in for the browser
 * engine. A local HttpServer serves one page. loadPage fetches the address the WebView was last
 * told to load and passes the page events to the WebViewClient and WebChromeClient the screen
 * installed. callFromPage calls the bridge object registered as "_dsbridge" the way the page's
 * script would. ShadowPageWebView makes getTitle return the fetched page's title. The tests check
 * the toolbar title, the error layout and the bridge's answers. Before each test the network is
 * marked online, and after it the server and router are stopped.
 */
package com.elvedor.android.component.webview.mvp.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.commonres.util.NoUnderLineClickSpan;
import com.elvedor.android.component.webview.R;
import com.sun.net.httpserver.HttpServer;

import io.galvafen.library.dswebview.DSWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseWebActivityTest.ShadowPageWebView.class)
public class BaseWebActivityTest {

    /** ShadowWebView reports the address as the title; this one reports the loaded page's title. */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        /**
         * Stays null until loadPage finds a title, and until then getTitle falls back to
         * ShadowWebView's own answer.
         */
        String pageTitle;

        @Implementation
        @Override
        protected String getTitle() {
            return pageTitle != null ? pageTitle : super.getTitle();
        }
    }

    private HttpServer server;
    private String baseUrl;

    @Before
    public void startServerOnline() throws Exception {
        // Robolectric's default network lacks the INTERNET capability the app checks for
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network's capabilities are replaced with a set that includes INTERNET, so the
        // screen treats itself as online.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // Port 0 lets the system pick a free port, and the actual port is read back into baseUrl
        // once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /terms.html answers 200 with a title; every other path gets a 404 page, which
            // also carries a title.
            boolean found = exchange.getRequestURI().getPath().equals("/terms.html");
            byte[] body = (found ? "<html><head><title>服务条款</title></head><body>terms</body></html>"
                    : "<html><head><title>404 Not Found</title></head><body>404</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length is the byte count of the UTF-8 body, which is more than its character
            // count because each Chinese character takes several bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            // Closing the body stream ends the exchange, so the client sees a complete response.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
        ARouter.getInstance().destroy();
    }

    @Test
    public void opensTheLinkAndTakesTheTitleFromThePage() throws Exception {
        BaseWebActivity web = openLink(baseUrl + "/terms.html", null);
        DSWebView webView = web.findViewById(R.id.web_view);
        // The link's address reaches loadUrl unchanged.
        assertEquals(baseUrl + "/terms.html", shadowOf(webView).getLastLoadedUrl());

        loadPage(webView);

        // No title came with the link, so the toolbar takes the page's title.
        assertEquals("服务条款", title(web));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.ll_web_error).getVisibility());
    }

    @Test
    public void aTitleGivenByTheLinkIsKept() throws Exception {
        // The link's own title "用户协议" wins over the page's "服务条款".
        BaseWebActivity web = openLink(baseUrl + "/terms.html", "用户协议");

        loadPage(web.findViewById(R.id.web_view));

        assertEquals("用户协议", title(web));
    }

    @Test
    public void answersThePageScript() throws Exception {
        BaseWebActivity web = openLink(baseUrl + "/terms.html", null);
        DSWebView webView = web.findViewById(R.id.web_view);
        loadPage(webView);

        // The argument is JSON null; the answer carries the platform and version, which are read
        // back from the reply script.
        callFromPage(webView, "getWebAppSettings", "null");
        JSONObject settings = lastCallbackData(webView);
        assertEquals("android", settings.getString("platform"));
        assertEquals("1.0.0", settings.getString("version"));

        callFromPage(webView, "_dsb.setTitle", "{\"title\":\"活动\"}");
        assertEquals("活动", title(web));

        // closeAndroid finishes the screen.
        callFromPage(webView, "closeAndroid", "null");
        assertTrue(web.isFinishing());
    }

    @Test
    public void showsTheErrorPageForAMissingPage() throws Exception {
        BaseWebActivity web = openLink(baseUrl + "/gone.html", null);

        loadPage(web.findViewById(R.id.web_view));

        assertEquals(View.VISIBLE, web.findViewById(R.id.ll_web_error).getVisibility());
    }

    @Test
    public void showsTheErrorPageWhenTheServerCannotBeReached() throws Exception {
        BaseWebActivity web = openLink(baseUrl + "/terms.html", null);
        // The server stops after the screen has already asked to load the URL, so loadPage's fetch
        // fails with ConnectException and reports ERROR_CONNECT.
        server.stop(0);

        loadPage(web.findViewById(R.id.web_view));

        assertEquals(View.VISIBLE, web.findViewById(R.id.ll_web_error).getVisibility());
    }

    @Test
    public void showsTheErrorPageWithoutLoadingWhenOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null capabilities make the network look offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);

        BaseWebActivity web = openLink(baseUrl + "/terms.html", null);

        // The screen never calls loadUrl in this case and shows the error layout at once.
        assertNull(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.findViewById(R.id.ll_web_error).getVisibility());
    }

    /** Taps a link as the privacy dialog shows it, and starts the screen ARouter asked for. */
    private static BaseWebActivity openLink(String url, String title) {
        Application app = RuntimeEnvironment.getApplication();
        // The span's onClick routes through ARouter, which starts the screen from the application.
        // The shadow only records that intent, so the activity is built here from it.
        new NoUnderLineClickSpan(url, title).onClick(new View(app));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(BaseWebActivity.class.getName(), intent.getComponent().getClassName());
        BaseWebActivity web = Robolectric.buildActivity(BaseWebActivity.class, intent).setup().get();
        // Idling runs the work that onCreate and setup queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    /**
     * Plays the part of the browser engine, which Robolectric leaves out: fetches the address the
     * WebView was asked to load and reports it to the clients the screen installed.
     */
    private static void loadPage(DSWebView webView) throws Exception {
        ShadowPageWebView shadow = Shadow.extract(webView);
        String url = shadow.getLastLoadedUrl();
        WebViewClient client = shadow.getWebViewClient();
        // onPageStarted is called before the fetch, in the order an engine reports a load.
        client.onPageStarted(webView, url, null);
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // For a status of 400 or more, getInputStream throws, so the error stream is read
            // instead; a 404 still yields its HTML and therefore a title.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.net.ConnectException e) {
            client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
            return;
        }
        // The non-greedy match takes the first title; a page without one reports no title.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        if (title.find()) {
            shadow.pageTitle = title.group(1);
            shadow.getWebChromeClient().onReceivedTitle(webView, shadow.pageTitle);
        }
        // Full progress is reported before onPageFinished, then the main looper is idled so the
        // screen's reactions run.
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the bridge as the page's dsBridge.call(method, arg, callback) does. */
    private static void callFromPage(DSWebView webView, String method, String argJson) {
        ShadowWebView shadow = Shadow.extract(webView);
        DSWebView.BridgeInterface bridge = (DSWebView.BridgeInterface) shadow.getJavascriptInterface("_dsbridge");
        // The message wraps the argument under "data", and "_dscbstub" names the page callback
        // "cb" that the bridge answers through with evaluateJavascript.
        bridge.call(method, "{\"data\":" + argJson + ",\"_dscbstub\":\"cb\"}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of the answer the bridge last sent to the page's callback "cb". */
    private static JSONObject lastCallbackData(DSWebView webView) throws Exception {
        ShadowWebView shadow = Shadow.extract(webView);
        // The reply script has the form window.cb(…);delete. Group 1 is a JSON object whose "data"
        // field is itself a JSON string, so the answer is parsed twice.
        Matcher reply = Pattern.compile("window\\.cb\\((.*)\\);delete").matcher(shadow.getLastEvaluatedJavascript());
        assertTrue(reply.find());
        return new JSONObject(new JSONObject(reply.group(1)).getString("data"));
    }

    private static String title(BaseWebActivity web) {
        return ((TextView) web.findViewById(R.id.tvToolbarTitle)).getText().toString();
    }
}
