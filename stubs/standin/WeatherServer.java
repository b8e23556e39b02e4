// Stand-in for the weather and elevation web services: a loopback HTTP server answering /aviation, /metno and /elevation (query lat, lon; an altitude is accepted and ignored) in JSON from the nearest point of weather-points.csv.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {

    /** The data file, relative to the project directory. */
    public static final String DATA = "stubs/standin/weather-points.csv";

    private static HttpServer server;

    /** Starts the server on the loopback port (0 = a free one) and returns the port. */
    public static synchronized int start(int port) throws IOException {
        List<String[]> points = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                points.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, points));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange, List<String[]> points) throws IOException {
        Map<String, Double> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                query.put(kv[0], Double.parseDouble(kv[1]));
            } catch (RuntimeException ignored) {
            }
        }
        String body;
        int status = 200;
        if (!query.containsKey("lat") || !query.containsKey("lon")) {
            status = 400;
            body = "{\"error\":\"lat and lon required\"}";
        } else {
            double lat = query.get("lat"), lon = query.get("lon");
            String[] p = null;
            double best = Double.MAX_VALUE;
            for (String[] point : points) {
                double dLat = Double.parseDouble(point[0]) - lat;
                double dLon = (Double.parseDouble(point[1]) - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    p = point;
                }
            }
            body = String.format(Locale.US, "{\"latitude\":%s,\"longitude\":%s,\"pressure\":%s,\"temperature\":%s,\"dewPoint\":%s,"
                    + "\"humidity\":%s,\"conditionCode\":%s,\"condition\":\"%s\",\"elevation\":%s}",
                    lat, lon, p[2], p[3], p[4], p[5], p[6], p[7], p[8]);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
