package com.garribex.licenceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the licence server, which cannot be reached from this machine, and always
 * refuses: every request (trial registration, licence check, latest version) gets a 403 answer
 * with a refusal body. It never grants a licence of any kind. It listens on the loopback address
 * only; the program reaches it through the system property ariane.licence.url.
 */
public final class LicenceServer implements AutoCloseable {

    /** The port used when none is given on the command line. */
    public static final int DEFAULT_PORT = 8765;
    /** The body of every answer. */
    public static final String REFUSAL = "Refused: this licence server grants no licence";

    private final HttpServer server;

    private LicenceServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the refusing server on 127.0.0.1.
     *
     * @param port the port to listen on, 0 for any free port
     * @return the running server
     */
    public static LicenceServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
                in.readAllBytes();
                byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(403, body.length);
                out.write(body);
            }
        });
        server.start();
        return new LicenceServer(server);
    }

    /** @return the port actually listened on */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server at once. */
    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Runs the stand-in until the process is stopped.
     *
     * @param args optional port number (default 8765)
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        LicenceServer server = start(port);
        System.out.println("Licence server stand-in refusing every request on http://127.0.0.1:"
                + server.getPort());
    }
}
