/*
 * Tests NPWebView's embedded web view and GetHtmlDataTask's HTML fetch under Robolectric. The web
 * view test calls the WebViewClient callbacks by hand and reads what NPWebView reports from the
 * last log line under tag Unity. Work asked for off the main thread takes effect only once the
 * main looper is idled. The fetch test runs a real local HTTP server and polls for the callback.
 */
package jp.torrevia.neptune.plugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

import jp.torrevia.neptune.task.GetHtmlDataTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NPWebViewTest {

    /**
     * Throws if nothing has been logged under Unity yet, since it indexes size minus one.
     */
    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    /** Load with header and param; a neptune:// link reaches _webViewReceiver as JSON; an error reports error. */
    @Test
    public void webView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NPWebView.init(activity);
        NPWebView.setPosition(10, 20, 300, 200, activity);
        // Nothing listens on loopback port 1; the test calls the client callbacks itself rather
        // than waiting on a load.
        NPWebView.loadUrl("http://127.0.0.1:1/page", "Bearer tok", "a=1", activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NPWebView.isInitialized());
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        assertEquals("10,20,300,200", lp.leftMargin + "," + lp.topMargin + "," + lp.width + "," + lp.height);
        WebView web = (WebView) frame.getChildAt(0);
        // The param string is appended after "/?", so "/page" with "a=1" becomes "/page/?a=1".
        assertEquals("http://127.0.0.1:1/page/?a=1", shadowOf(web).getLastLoadedUrl());
        assertEquals("Bearer tok", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals(Build.VERSION.RELEASE, shadowOf(web).getLastAdditionalHttpHeaders().get("X-AppVer"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "http://127.0.0.1:1/page/?a=1", null);
        client.onPageFinished(web, "http://127.0.0.1:1/page/?a=1");
        assertTrue(NPWebView.getIsLoadFinished());
        assertEquals("success", NPWebView.getIsLoadSuccess());
        assertEquals("_webViewReceiver.receiver(success)", lastUnityMessage());
        // "???" splits path from query, "&&&" splits pairs and "===" splits key from value; "bad"
        // has no "===" and is dropped, and "close" does not appear in the JSON.
        assertTrue(client.shouldOverrideUrlLoading(web, "neptune://close???id===7&&&name===x&&&bad"));
        assertEquals("_webViewReceiver.receiver({\"id\":\"7\",\"name\":\"x\"})", lastUnityMessage());

        // With an empty authorization and null params, no Authorization header is sent.
        NPWebView.loadUrl("http://127.0.0.1:1/other", "", null, activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("Authorization"));
        client.onPageStarted(web, "http://127.0.0.1:1/other", null);
        // Reported between start and finish, the error wins over the finish: the result stays
        // error, with code and description in the message.
        client.onReceivedError(web, -2, "net down", "http://127.0.0.1:1/other");
        client.onPageFinished(web, "http://127.0.0.1:1/other");
        assertTrue(NPWebView.getIsLoadFinished());
        assertEquals("error", NPWebView.getIsLoadSuccess());
        assertEquals("_webViewReceiver.receiver({\"Tag\":\"Error\",\"Code\":\"-2\",\"Description\":\"net down\"})",
                lastUnityMessage());

        NPWebView.reLoadUrl(activity);
        NPWebView.isHiddenWebView(true, activity);
        // the engine's thread asks for the cache to be cleaned; the web view does it on the UI thread
        Thread engine = new Thread(NPWebView::cleanCache);
        engine.start();
        engine.join();
        assertFalse(shadowOf(web).wasClearCacheCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        // unLoadUrl removes the web view from its frame and the frame from the content, and
        // destroys the web view.
        NPWebView.unLoadUrl(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, frame.getChildCount());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    /** The HTML fetch POSTs with the given headers and hands the body to the callback; a failure gives "". */
    @Test
    public void htmlFetch() throws Exception {
        final String[] seen = new String[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = "<html>\r\n<body>hi</body>\n</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
        try {
            // The body's CRLF and LF line ends both come back as a single newline, and every line,
            // the last included, ends with one.
            assertEquals("<html>\n<body>hi</body>\n</html>\n", fetch(url));
            assertEquals("POST Bearer tok", seen[0]);
        } finally {
            server.stop(0);
        }
        // With the server stopped the request fails, and the callback gets an empty string.
        assertEquals("", fetch(url));
    }

    private static String fetch(String url) throws InterruptedException {
        final String[] html = new String[1];
        new GetHtmlDataTask(url, Collections.singletonMap("Authorization", "Bearer tok"), result -> html[0] = result).execute();
        // Up to 200 polls of 50 ms, idling the main looper so the callback can run; on time-out
        // null is returned and the caller's assertion fails.
        for (int i = 0; i < 200 && html[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return html[0];
    }
}
