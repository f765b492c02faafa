/*
 * Starts a loopback HTTP server whose /t handler queues the method and raw query of each hit. It
 * then sends one TrackerRequest and checks that it arrived as a single GET with its macros filled.
 */
package request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.vast.VastAd;

@RunWith(RobolectricTestRunner.class)
public class TrackerRequestTest {

    @Test
    public void firesGetWithAdMacrosFilled() throws Exception {
        BlockingQueue<String> hits = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free port, which is read back to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t", exchange -> {
            hits.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            VastAd vast = new VastAd();
            // The space in tx 1 arrives as + in the query, so the id is form-encoded before it
            // replaces [TRANSACTIONID].
            vast.trackId = "tx 1";
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/t?tx=[TRANSACTIONID]&cb=[CACHEBUSTING]";
            // The url is padded with spaces, and the request is still expected to reach /t.
            new TrackerRequest(RuntimeEnvironment.getApplication(), " " + url + " ", vast).send();

            String hit = hits.poll(10, TimeUnit.SECONDS);
            assertTrue(String.valueOf(hit), hit != null && hit.matches("GET tx=tx\\+1&cb=\\d+"));
            // No second hit arrives within 300 ms, so the tracker fires only once.
            assertEquals(null, hits.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            server.stop(0);
        }
    }
}
