/*
 * Stand-in for the publisher's OPDS server: a tiny HTTP server on this machine's loopback
 * address, at the port that Config.plist names, serving the sample files under stubs/opds/
 * (the feed, covers, content pages, the search page, promo pages and the timeline catalog).
 */
package com.altero.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;

public class OpdsServer {
    public static final int PORT = 18473;
    private static final Map<String, String> TYPES = Map.of(
            "xml", "application/atom+xml", "html", "text/html; charset=utf-8",
            "png", "image/png", "json", "application/json");
    private static HttpServer server;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            InputStream in = path.contains("..") ? null : OpdsServer.class.getResourceAsStream("/opds" + path);
            if (in == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body;
                try (InputStream file = in) { body = file.readAllBytes(); }
                String extension = path.substring(path.lastIndexOf('.') + 1);
                exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(extension, "text/html; charset=utf-8"));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "opds-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }
}
