package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Tellalin ad server (which is not reachable from here): a small HTTP server on
 * 127.0.0.1 that answers the SDK's ad requests (the path {@link #AD_REQUEST_PATH}) with the
 * response file given for the request's "screen" parameter, and serves any other path from a
 * folder (the videos). "[SERVER]" in a response file stands for this server's address, so that
 * the urls in it point back here. It records every request (path and query).
 */
public class AdServer {
    public static final String AD_REQUEST_PATH = "/api/AdNetworksV3";
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, File> responses;
    private final File folder;
    private final HttpServer server;

    /**
     * Starts the server on a free port.
     *
     * @param responses the response file of each screen id
     * @param folder    the folder whose files are served by their names
     */
    public AdServer(Map<String, File> responses, File folder) throws IOException {
        this.responses = responses;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The url that the SDK's ad requests go to, ready for the query string.
     */
    public String getAdRequestUrl() {
        return getBaseUrl() + AD_REQUEST_PATH + "?";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (AD_REQUEST_PATH.equals(path)) {
            File response = responses.get(queryParameter(exchange.getRequestURI().getRawQuery(), "screen"));
            if (response != null) {
                String text = new String(Files.readAllBytes(response.toPath()), StandardCharsets.UTF_8);
                body = text.replace("[SERVER]", getBaseUrl()).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            File file = new File(folder, path);
            if (file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            body = ("Nothing here: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryParameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && name.equals(pair.substring(0, eq))) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
