/*
 * Robolectric tests that drive VolleyRequest and VolleySingleton against a local HttpServer on a
 * free port. Each test maps a path to a canned status and body in replies. The server records each
 * request's Content-Type and body in received, and await pumps the main looper until a Recorder
 * callback fires. The tests pin down JSON unwrapping, form and multipart encoding, failure
 * messages, the progress dialog, image caching and the old-SDK Play services check.
 */
package tk.obmeza.funnyjokesstory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VolleyRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final VolleyRequest request = new VolleyRequest();
    /**
     * Callbacks from requests land here and are read back by the assertions.
     */
    private final Recorder listener = new Recorder();
    // path: status, body
    private final Map<String, Object[]> replies = new HashMap<>();
    // each request: content type, body
    private final List<String[]> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton's static instance so none carries over from an earlier test.
        ReflectionHelpers.setStaticField(VolleySingleton.class, "mInstance", null);
        // Port 0 lets the OS pick a free port, which is read back into baseUrl below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String[]{exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1)});
            // Every path a test requests must be registered in replies first, or reply is null
            // here.
            Object[] reply = replies.get(exchange.getRequestURI().getPath());
            // Byte arrays such as the PNG are sent as they are, and strings are sent as UTF-8.
            byte[] out = reply[1] instanceof byte[] ? (byte[]) reply[1] : ((String) reply[1]).getBytes(UTF_8);
            // Every reply claims JSON, even "<html>" and "Server down", so the tests exercise how
            // the body is parsed rather than the header.
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) reply[0], out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void readTextReadsUtf8AndUnwrapsResult() throws Exception {
        // A reply with no result wrapper is expected back whole, with its non-ASCII text decoded
        // as UTF-8.
        replies.put("/story", new Object[]{200, "{\"text\":\"Ça va — 笑話\"}"});
        request.readText(context, baseUrl + "story", listener);
        // onFetchStart must have fired synchronously, before any looper idling.
        assertTrue(listener.started);
        await(() -> listener.complete != null);
        assertEquals("Ça va — 笑話", listener.complete.getString("text"));

        Recorder failed = new Recorder();
        // A result object with success false is expected to turn its error string into the failure
        // message.
        replies.put("/bad", new Object[]{200, "{\"result\":{\"success\":false,\"error\":\"No story\"}}"});
        request.readText(context, baseUrl + "bad", failed);
        await(() -> failed.failure != null);
        assertEquals("No story", failed.failure);

        Recorder notJson = new Recorder();
        // A body that is not JSON must still produce some failure message.
        replies.put("/page", new Object[]{200, "<html>"});
        request.readText(context, baseUrl + "page", notJson);
        await(() -> notJson.failure != null);
        assertNotNull(notJson.failure);
    }

    @Test
    public void postRequestSendsFormFieldsAndGetsResult() throws Exception {
        replies.put("/stories/add", new Object[]{200, "{\"result\":{\"success\":true,\"id\":7}}"});
        // The path is relative and is joined to the base URL passed last.
        request.postRequest(context, "stories/add", Map.of("title", "A joke", "lang", "fr"), listener, baseUrl);
        await(() -> listener.complete != null);
        assertEquals(7, listener.complete.getInt("id"));
        String body = received.get(0)[1];
        // Fields are form-url-encoded, so the space in "A joke" becomes '+'. contains is used
        // because Map.of has no fixed order.
        assertTrue(body, body.contains("title=A+joke") && body.contains("lang=fr"));
    }

    @Test
    public void uploadDataSendsFieldsAndFilesAsMultipart() throws Exception {
        replies.put("/upload", new Object[]{200, "{\"saved\":2}"});
        // The NUL, CR, LF and 0xff bytes check that file content is copied without any text
        // conversion.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, '\r', '\n', (byte) 0xff};
        Map<String, VolleyMultipartRequest.DataPart> data = Map.of(
                "photo", new VolleyMultipartRequest.DataPart("cat.png", image, "image/png"),
                "note", new VolleyMultipartRequest.DataPart("note.txt", "hello".getBytes(UTF_8), "text/plain"));
        request.uploadData(context, "upload", Map.of("title", "Cat", "lang", "fr"), data, listener, baseUrl);
        await(() -> listener.complete != null);
        assertEquals(2, listener.complete.getInt("saved"));

        String type = received.get(0)[0];
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        // The boundary is taken from after '=' in the header and prefixed with two dashes as in
        // delimiter lines. For example, boundary=volley-abc gives --volley-abc.
        String boundary = "--" + type.substring(type.indexOf('=') + 1);
        String body = received.get(0)[1];
        // Each part is matched on its own because Map.of iteration order, and so part order, is
        // not fixed.
        for (String part : new String[]{
                "name=\"title\"\r\n\r\nCat\r\n",
                "name=\"lang\"\r\n\r\nfr\r\n",
                "name=\"photo\"; filename=\"cat.png\"\r\nContent-Type: image/png\r\n\r\n" + new String(image, ISO_8859_1) + "\r\n",
                "name=\"note\"; filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n"}) {
            assertTrue(part, body.contains(boundary + "\r\nContent-Disposition: form-data; " + part));
        }
        // The closing delimiter must follow the last part's CRLF and end the body.
        assertTrue(body.endsWith("\r\n" + boundary + "--\r\n"));
    }

    @Test
    public void failuresGiveTheServersErrorOrTheConnectionProblem() throws Exception {
        // For an error status with a JSON body, the failure message is expected to be its error
        // field.
        replies.put("/missing", new Object[]{404, "{\"error\":\"Story not found\"}"});
        request.readText(context, baseUrl + "missing", listener);
        await(() -> listener.failure != null);
        assertEquals("Story not found", listener.failure);

        Recorder plain = new Recorder();
        // A body that is not JSON is expected to be passed through as the message.
        replies.put("/broken", new Object[]{500, "Server down"});
        request.postRequest(context, "broken", new HashMap<>(), plain, baseUrl);
        await(() -> plain.failure != null);
        assertEquals("Server down", plain.failure);

        // With the server stopped, the next request cannot connect, and a fixed connectivity
        // message is expected.
        server.stop(0);
        Recorder offline = new Recorder();
        request.readText(context, baseUrl + "missing", offline);
        await(() -> offline.failure != null);
        assertEquals("Network connectivity Problem", offline.failure);
    }

    @Test
    public void progressDialogShowsAndCancels() {
        // A live Activity is needed to host the dialog window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        request.showProgressDialog(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        request.cancelProgressDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void imageLoaderLoadsOnceThenServesFromCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3×2 image, so the width of 3 checked below identifies the decoded bitmap.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        replies.put("/cat.png", new Object[]{200, png.toByteArray()});
        ImageLoader loader = VolleySingleton.getInstance(context).getImageLoader();
        ImageView view = new ImageView(context);
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(view, 0, 0);
        loader.get(baseUrl + "cat.png", listener);
        await(() -> view.getDrawable() != null);
        assertEquals(3, view.getDrawable().getIntrinsicWidth());
        // The second get must return a bitmap straight from cache, and a received size of 1 proves
        // no second HTTP request was made.
        assertNotNull(loader.get(baseUrl + "cat.png", listener).getBitmap());
        assertEquals(1, received.size());
    }

    @Test
    public void oldAndroidWithoutPlayServicesSendsNothing() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT at 19 and no Google Play services package installed, readText is expected
        // to show this toast instead of sending.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            request.readText(context, baseUrl + "story", listener);
            assertEquals("Please update or install Google play services", ShadowToast.getTextOfLatestToast());
        } finally {
            // SDK_INT is restored in finally so a failing assertion cannot leak the fake value
            // into later tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // This wait runs its full length unless a request arrives, giving a stray request time to
        // show up before asserting there is none.
        await(() -> !received.isEmpty());
        assertTrue(received.isEmpty());
    }

    /**
     * Makes up to 300 passes of a 10 ms real sleep, for Volley's network threads, and 20 ms of
     * main-looper time, for callback delivery. It returns quietly on timeout and leaves the
     * failure to the following assertion.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Keeps the latest value from each callback; a null field means that callback has not fired.
     */
    private static class Recorder implements VolleyListener {
        boolean started;
        JSONObject complete;
        String failure;

        @Override
        public void onFetchStart() {
            started = true;
        }

        @Override
        public void onFetchComplete(JSONObject response) {
            complete = response;
        }

        @Override
        public void onFetchFailure(String message) {
            failure = message;
        }
    }
}
