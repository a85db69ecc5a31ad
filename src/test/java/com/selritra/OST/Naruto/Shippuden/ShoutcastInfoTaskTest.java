/*
 * Serves a stream server's 7.html from a local HttpServer whose body and status the test changes
 * between lookups, runs ShoutcastInfoTask against the stream URL, and checks that each bad page, a
 * 404 and a stopped server all give the listener the same DownloadResult.empty() instance. The
 * fields are volatile because the server's handler reads them on its own thread.
 */
package com.selritra.OST.Naruto.Shippuden;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live stream's lookup against a stream server's 7.html served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    private HttpServer server;
    private volatile int status = 200;
    private volatile String page;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs the task as the screen does and returns what its listener got on the main thread. */
    private DownloadResult lookUp() throws Exception {
        DownloadResult[] got = new DownloadResult[1];
        ShoutcastInfoTask task = new ShoutcastInfoTask(result -> got[0] = result);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        // get waits for the background work; idling the main looper then runs the listener, which
        // is called there.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    @Test
    public void anyFailureGivesTheSharedEmptyResult() throws Exception {
        // Three bad pages: six counts with no title, a count that is not a number, and fields
        // outside the body tags.
        String[] pages = { "<body>3,1,5,32,4,128</body>", "<body>3,x,5,32,4,128,Song</body>",
            "3,1,5,32,4,128,Song" };
        for (String p : pages) {
            page = p;
            assertSame(p, DownloadResult.empty(), lookUp());
        }
        page = "<body>3,1,5,32,4,128,Song</body>";
        status = 404;
        assertSame(DownloadResult.empty(), lookUp());
        // With the server stopped the connection itself fails, and the result is still the shared
        // empty one.
        server.stop(0);
        assertSame(DownloadResult.empty(), lookUp());
    }
}
