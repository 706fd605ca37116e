package com.garribex.tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import javax.imageio.ImageIO;

/**
 * Stand-in for the map tile server behind the satellite images (no such server is reachable
 * here). It answers GET /.../{z}/{x}/{y}[.png] on 127.0.0.1 with a 256 pixel PNG tile: a square
 * whose colour depends on x, y and z, with "z/x/y" written on it. Any other request gets 404.
 * Start: java -cp tile-server.jar com.garribex.tileserver.TileServer [port] (default 8095).
 */
public final class TileServer implements AutoCloseable {

    public static final int DEFAULT_PORT = 8095;
    static final int TILE_SIZE = 256;

    private final HttpServer server;

    private TileServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        TileServer server = start(port);
        System.out.println("Tile server stand-in on http://127.0.0.1:" + server.getPort()
                + "/{provider}/{z}/{x}/{y}.png");
    }

    /** Starts the stand-in on the loopback address; port 0 picks a free port (see getPort). */
    public static TileServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TileServer::handle);
        server.start();
        return new TileServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the stand-in. */
    @Override
    public void close() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            int[] zxy = parseTile(exchange.getRequestURI().getPath());
            if (zxy == null || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] png = drawTile(zxy[0], zxy[1], zxy[2]);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        }
    }

    /** The last three path segments as z, x, y; null when they are not a valid tile. */
    static int[] parseTile(String path) {
        String[] parts = path.replaceFirst("\\.png$", "").split("/");
        if (parts.length < 3) {
            return null;
        }
        try {
            int z = Integer.parseInt(parts[parts.length - 3]);
            int x = Integer.parseInt(parts[parts.length - 2]);
            int y = Integer.parseInt(parts[parts.length - 1]);
            int n = 1 << Math.min(Math.max(z, 0), 30);
            return z >= 0 && z <= 30 && x >= 0 && x < n && y >= 0 && y < n ? new int[]{z, x, y} : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Draws the tile as PNG bytes: a coloured square with a darker border and z/x/y on it. */
    static byte[] drawTile(int z, int x, int y) throws IOException {
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor(((x * 31 + y * 17 + z * 7) % 360) / 360f, 0.35f, 0.85f);
        g.setColor(color);
        g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);
        g.setColor(color.darker());
        g.drawRect(0, 0, TILE_SIZE - 1, TILE_SIZE - 1);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(z + "/" + x + "/" + y, 12, TILE_SIZE / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
