/*
 * Stand-in for the ad server at https://ads-api.example, for the tests and the example only: an
 * HTTPS server on 127.0.0.1:443 (stubs/hosts points the name here, stubs/ads-api.p12 holds its key
 * and the certificate that the tests trust). It answers each registered ad path with
 * {"tag", "width", "height"} as application/json, /close.png with the close-button placeholder
 * image, and anything else with 404. It records the paths asked for.
 */
package com.example.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> ads = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public AdServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/ads-api.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** path such as /ad_frames/{spotId}; width and height in dp */
    public void register(String path, int width, int height, String tag) throws Exception {
        ads.put(path, new JSONObject().put("tag", tag).put("width", width).put("height", height).toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String ad = ads.get(path);
        byte[] body;
        if (path.equals("/close.png")) {
            body = Files.readAllBytes(Paths.get("stubs/close.png"));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else if (ad != null) {
            body = ad.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public void stop() {
        server.stop(0);
    }
}
