package com.mivorio.dev905094.app1036326;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import org.junit.rules.ExternalResource;

/**
 * An HTTP server on this machine for the tests and the start command: it serves what the remote
 * tracks, streams and downloads of the resource arrays point at (http://localhost:PORT/...).
 */
public class LocalServer extends ExternalResource {
    /**
     * The resource arrays and tests hard-code localhost:8905, so the port cannot change on its
     * own.
     */
    public static final int PORT = 8905;
    private HttpServer server;

    @Override
    protected void before() throws IOException, InterruptedException {
        // Waits while another run on this machine holds the port.
        for (int tries = 0; server == null; tries++) {
            try {
                // A backlog of 0 uses the system default.
                server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException busy) {
                // 600 sleeps of 500 ms wait up to 300 s before the BindException is rethrown.
                if (tries == 600) throw busy;
                Thread.sleep(500);
            }
        }
        server.start();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Answers GET path with the body, as the given content type and HTTP status. */
    public void serve(String path, String contentType, int status, byte[] body) {
        // A path can be registered only once per server; a second createContext for it throws.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A zero-length body makes HttpServer send a chunked response.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
