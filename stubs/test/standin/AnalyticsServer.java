// Stand-in for the analytics server, used by tests only: an HTTP server on this machine that takes
// the records the app uploads, keeps them for whoever started it to read, and answers 200.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnalyticsServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> uploads = new CopyOnWriteArrayList<>();

    /** Listens on the host, port and path of the app's upload address. */
    public AnalyticsServer(String url) throws IOException {
        URI address = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                uploads.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    /** The bodies posted so far, oldest first. */
    public List<String> uploads() {
        return uploads;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
