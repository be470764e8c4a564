/*
 * Stand-in for the GDPR consent backend, which can't be reached from here: a small HTTP server on
 * this machine. It keeps the JSON body POSTed to /playerprofile/consent/<globalId> for that player
 * and answers 200. GDPRBackendUploader is pointed at it with the system property that
 * GDPRBackendUploader.CONSENT_URL_PROPERTY names.
 * Run on its own: java consentbackend.ConsentBackend <port>
 */
package consentbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsentBackend {
    public static final String PATH = "/playerprofile/consent/";

    private final HttpServer server;
    private final Map<String, String> consents = new ConcurrentHashMap<>();

    /** Starts serving on the loopback address; port 0 takes a free one. */
    public ConsentBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                } else {
                    try (InputStream body = exchange.getRequestBody()) {
                        String globalId = exchange.getRequestURI().getPath().substring(PATH.length());
                        consents.put(globalId, new String(body.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    exchange.sendResponseHeaders(200, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    /** The base URL, to which the uploader appends the player's global id. */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    /** The last consent JSON posted for this player, or null. */
    public String getConsent(String globalId) {
        return consents.get(globalId);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ConsentBackend backend = new ConsentBackend(Integer.parseInt(args[0]));
        System.out.println("Consent backend stand-in at " + backend.getUrl());
    }
}
