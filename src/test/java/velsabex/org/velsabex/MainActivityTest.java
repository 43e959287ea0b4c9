/*
 * Robolectric tests for MainActivity that check the initial page load, the progress bar and scale,
 * the caching of static .css files through the WebViewClient, and back-key handling. The
 * @BeforeClass method starts one loopback HTTP server and installs a JVM-wide handler that sends
 * every https URL to it, so requests from every test reach that server. Because the list of
 * fetched paths is static and shared, launch() clears it before each test, and the fetch
 * assertions then see only that test's requests.
 */
package velsabex.org.velsabex;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ScaleShadow.class)
public class MainActivityTest {

    private static final String APP = "https://www.webapp.example/";
    /**
     * Expected body of /css/site.css, because the server answers each file with its own path.
     */
    private static final byte[] CSS = "/css/site.css".getBytes(StandardCharsets.UTF_8);
    /** Paths the loopback server was asked for. */
    private static final List<String> fetched = new CopyOnWriteArrayList<>();
    /**
     * Released once the server has sent the first half of slow.css; a latch cannot be reset, so
     * only the first time slow.css is served signals anything.
     */
    private static final CountDownLatch slowHalfSent = new CountDownLatch(1);

    /** Records the scale the activity gives its WebView, which Robolectric's WebView does not keep. */
    @Implements(WebView.class)
    public static class ScaleShadow extends ShadowWebView {
        /**
         * Last value given to setInitialScale, or 0 if it was never called.
         */
        int scale;

        @Implementation
        protected void setInitialScale(int scaleInPercent) {
            scale = scaleInPercent;
        }
    }

    /**
     * Serves each .css file on loopback with its own path as its content (cut.css breaks off
     * halfway, slow.css pauses there), and routes the app's https URLs there.
     */
    @BeforeClass
    public static void server() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            fetched.add(path);
            // Non-.css paths get a 404 with no body (length -1), yet they are still recorded in
            // fetched.
            if (!path.endsWith(".css")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A length of 0 makes HttpServer send cut.css chunked, so the client sees a stream
                // that just breaks off; every other file declares its full length.
                exchange.sendResponseHeaders(200, path.equals("/cut.css") ? 0 : body.length);
                OutputStream out = exchange.getResponseBody();
                // Sending half and flushing puts that part on the wire before the rest;
                // "/slow.css" is 9 bytes, so 4 bytes go now and 5 later.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (path.equals("/cut.css")) throw new IOException("connection lost halfway");
                if (path.equals("/slow.css")) {
                    slowHalfSent.countDown();
                    // The 500 ms pause outlasts the test's 100 ms wait, so its second request
                    // arrives while the file is half sent.
                    try { Thread.sleep(500); } catch (InterruptedException e) { throw new IOException(e); }
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
            exchange.close();
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // A JVM accepts this factory only once, so it is set here, once per class; returning null
        // for other protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL(base + url.getFile()).openConnection();
            }
        });
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() throws Exception {
        fetched.clear();
        // Each test gets a fresh activity, started from the launcher intent and resumed.
        controller = Start.launch();
        activity = controller.get();
        webView = activity.findViewById(R.id.miweb);
        // Tests call the client's callbacks directly rather than through a real page load.
        client = shadowOf(webView).getWebViewClient();
    }

    private boolean back() {
        // Sends only a key-down and returns whether the activity consumed it.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    // Opening the web app

    @Test
    public void loadsTheAppOnAFreshStartOnly() {
        assertEquals(APP, shadowOf(webView).getLastLoadedUrl());
        // recreate() rebuilds the activity from its saved state; the new WebView must not have
        // loaded any URL.
        WebView recreated = controller.recreate().get().findViewById(R.id.miweb);
        assertNull(shadowOf(recreated).getLastLoadedUrl());
    }

    @Test
    public void progressBarShowsWhileAPageLoads() {
        View pload = activity.findViewById(R.id.pload);
        // Finishing the page first hides the bar, so the later check proves that onPageStarted
        // shows it again.
        client.onPageFinished(webView, APP);
        assertEquals(View.GONE, pload.getVisibility());
        client.onPageStarted(webView, APP, null);
        assertEquals(View.VISIBLE, pload.getVisibility());
    }

    @Test
    @Config(qualifiers = "w412dp-h732dp-mdpi")
    public void scaleFitsAPage800PxWideToTheScreen() {
        ScaleShadow shadow = Shadow.extract(webView);
        // At mdpi, 412 dp is 412 px; 412 / 800 * 100 = 51.5, which is stored as 51.
        assertEquals(51, shadow.scale);  // floor(412 / 800 * 100)
        // Reset so that the next check proves each page start sets the scale again.
        shadow.scale = 0;
        client.onPageStarted(webView, APP, null);
        assertEquals(51, shadow.scale);
    }

    // Serving the app's static files from the cache

    @Test
    public void staticFileIsFetchedOnceAndServedFromTheCache() throws IOException {
        WebResourceResponse response = client.shouldInterceptRequest(webView, APP + "css/site.css");
        assertEquals("text/css", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getReasonPhrase());
        assertEquals(Collections.singletonMap("Access-Control-Allow-Origin", "*"), response.getResponseHeaders());
        assertArrayEquals(CSS, response.getData().readAllBytes());
        // The cached copy is named by the activity's getFileNameForUrl.
        File cached = new File(activity.getCacheDir(), activity.getFileNameForUrl(APP + "css/site.css"));
        assertArrayEquals(CSS, Files.readAllBytes(cached.toPath()));

        // A repeat of the same URL and a different folder's site.css: fetched shows the first
        // served from the cache and the second downloaded, so the cache keeps files of the same
        // name in different folders apart.
        assertArrayEquals(CSS, client.shouldInterceptRequest(webView, APP + "css/site.css").getData().readAllBytes());
        assertArrayEquals("/old/site.css".getBytes(StandardCharsets.UTF_8),
                client.shouldInterceptRequest(webView, APP + "old/site.css").getData().readAllBytes());
        assertEquals(Arrays.asList("/css/site.css", "/old/site.css"), fetched);
    }

    @Test
    public void aFileStillDownloadingIsWaitedFor() throws Exception {
        // Runs on its own thread because the call blocks until its download ends.
        Thread first = new Thread(() -> client.shouldInterceptRequest(webView, APP + "slow.css"));
        first.start();
        slowHalfSent.await();
        Thread.sleep(100);  // the first request writes the half it has to the cache
        // The full body arrives even though the server has sent only half, and fetched holds one
        // entry, so the second call waited on the first download instead of fetching again.
        assertArrayEquals("/slow.css".getBytes(StandardCharsets.UTF_8),
                client.shouldInterceptRequest(webView, APP + "slow.css").getData().readAllBytes());
        first.join();
        assertEquals(Collections.singletonList("/slow.css"), fetched);
    }

    @Test
    public void otherUrlsAreLeftToTheWebView() {
        // Another host, an .html page, a query string and the root are passed to the WebView
        // without any network request.
        assertNull(client.shouldInterceptRequest(webView, "https://other.example/site.css"));
        assertNull(client.shouldInterceptRequest(webView, APP + "index.html"));
        assertNull(client.shouldInterceptRequest(webView, APP + "css/site.css?v=2"));
        assertNull(client.shouldInterceptRequest(webView, APP));
        assertTrue(fetched.isEmpty());
        // A 404 and a broken download are fetched but still return null.
        assertNull(client.shouldInterceptRequest(webView, APP + "missing.js"));
        assertNull(client.shouldInterceptRequest(webView, APP + "cut.css"));
        assertEquals(Arrays.asList("/missing.js", "/cut.css"), fetched);
    }

    // Back key

    @Test
    public void backGoesBackInHistory() {
        shadowOf(webView).setCanGoBack(true);
        // With history, back is consumed, goes back once and leaves the activity open.
        assertTrue(back());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryCloses() {
        shadowOf(webView).setCanGoBack(false);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quickSecondBackWarnsAndThirdCloses() {
        shadowOf(webView).setCanGoBack(true);
        // First press goes back silently; the second, quick one goes back and shows msg_exit; the
        // third closes, so goBack ran twice.
        back();
        assertNull(ShadowToast.getTextOfLatestToast());
        back();
        assertEquals(activity.getString(R.string.msg_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void slowSecondBackCountsAfresh() throws InterruptedException {
        shadowOf(webView).setCanGoBack(true);
        back();
        // 1600 ms is longer than the quick-repeat window, so presses 1 and 2 both count as first
        // presses, press 3 warns, and press 4 after another pause starts afresh, making four
        // goBacks.
        Thread.sleep(1600);
        back();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        assertEquals(activity.getString(R.string.msg_exit), ShadowToast.getTextOfLatestToast());
        Thread.sleep(1600);
        back();
        assertFalse(activity.isFinishing());
        assertEquals(4, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void otherKeysGetTheDefaultHandling() {
        // Called directly with volume-up, onKeyDown returns false and does not close the activity.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(activity.isFinishing());
    }
}
