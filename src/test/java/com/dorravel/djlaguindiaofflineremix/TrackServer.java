/*
 * Serves test tracks from an embedded JDK HTTP server on a free localhost port, with one handler
 * for every path. Each request bumps a counter that tests can read. Tests build links with url,
 * check downloaded bytes against body, and call stop, which also opens the latch so a held slow
 * reply can finish.
 */
package com.dorravel.djlaguindiaofflineremix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track host for tests, on localhost: a path's body is "audio:" and the path; *.html is a
 * page, /missing* is 404, and /slow* sends half its body and the rest once released.
 */
final class TrackServer implements HttpHandler {
    private final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();
    final CountDownLatch release = new CountDownLatch(1);

    TrackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this);
        // A cached pool keeps a held slow reply from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    void stop() {
        release.countDown();
        server.stop(0);
    }

    static String body(String path) {
        return "audio:" + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        // For example, "/a.wav" gives "audio:/a.wav", 12 bytes.
        byte[] body = body(path).getBytes("UTF-8");
        if (path.startsWith("/missing")) {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            if (path.startsWith("/slow")) {
                // For 12 bytes, 6 go now and 6 later; an odd length puts the extra byte in the
                // second half.
                out.write(body, 0, body.length / 2);
                out.flush();
                try {
                    // Waits at most ten seconds, and the result is ignored, so the rest is sent
                    // either way.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } else {
                out.write(body);
            }
        }
        exchange.close();
    }
}
