// Stand-in for the promotion feed server: a small HTTP server on 127.0.0.1, on a free port, that
// serves what its caller hands it (the feed's JSON, banner images) at given paths. It is left out of
// the plug-in's jar; the tests and the example use it.
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FeedServer implements AutoCloseable {

    private final HttpServer server;

    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    public FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Object[] answer = answers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, new byte[0]});
            byte[] body = (byte[]) answer[1];
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Answers GET path with status and body from now on, and returns the path's URL. */
    public String serve(String path, int status, byte[] body) {
        answers.put(path, new Object[] {status, body});
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
