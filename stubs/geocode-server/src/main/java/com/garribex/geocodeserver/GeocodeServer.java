package com.garribex.geocodeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the reverse geocoding server (no such server is reachable here). On 127.0.0.1 it
 * answers GET /reverse?lat={latitude}&amp;lon={longitude} (decimal degrees) with the name of the
 * nearest place of a small table it holds, as UTF-8 plain text. A request without valid
 * coordinates gets 400, any other path 404.
 * Start: java -cp geocode-server.jar com.garribex.geocodeserver.GeocodeServer [port] (default 8096).
 */
public final class GeocodeServer {

    public static final int DEFAULT_PORT = 8096;

    /** A named place and its position in degrees. */
    record Place(String name, double latitude, double longitude) {
    }

    static final List<Place> PLACES = List.of(
            new Place("Paris, France", 48.8566, 2.3522),
            new Place("Grenoble, France", 45.1885, 5.7245),
            new Place("Millau, France", 44.0983, 3.0781),
            new Place("Brussels, Belgium", 50.8503, 4.3517),
            new Place("Geneva, Switzerland", 46.2044, 6.1432),
            new Place("Madrid, Spain", 40.4168, -3.7038),
            new Place("Postojna, Slovenia", 45.7743, 14.2153),
            new Place("Tulum, Mexico", 20.2114, -87.4654),
            new Place("Merida, Mexico", 20.9674, -89.5926),
            new Place("Gainesville, United States", 29.6516, -82.3248),
            new Place("Bowling Green, United States", 36.9685, -86.4808),
            new Place("Sydney, Australia", -33.8688, 151.2093));

    private GeocodeServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = start(port);
        System.out.println("Reverse geocoding stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/reverse?lat=..&lon=..");
    }

    /**
     * Starts the stand-in on the loopback address; port 0 picks a free port, which
     * server.getAddress().getPort() then gives.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GeocodeServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"/reverse".equals(exchange.getRequestURI().getPath()) || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            double latitude;
            double longitude;
            try {
                latitude = Double.parseDouble(query.get("lat"));
                longitude = Double.parseDouble(query.get("lon"));
            } catch (NumberFormatException | NullPointerException e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] body = nearest(latitude, longitude).name().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The place of the table at the shortest great-circle distance. */
    static Place nearest(double latitude, double longitude) {
        return PLACES.stream().min(Comparator.comparingDouble(p -> distance(latitude, longitude, p))).orElseThrow();
    }

    /** Central angle between a position and a place (haversine), enough to compare distances. */
    private static double distance(double latitude, double longitude, Place place) {
        double dLat = Math.toRadians(place.latitude() - latitude);
        double dLon = Math.toRadians(place.longitude() - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(place.latitude())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.sqrt(Math.min(1, a)));
    }
}
