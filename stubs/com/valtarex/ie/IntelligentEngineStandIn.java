/*
 * Stand-in for the Intelligent Engine (IE), a server that commands other machines and so is not rebuilt: it keeps in
 * memory what it was sent, prints each request and answers the REST calls that the adapter makes, on 127.0.0.1.
 * Usage: IntelligentEngineStandIn <port> [<PKCS12 keystore> <password>]   (with a keystore it serves HTTPS)
 */
package com.valtarex.ie;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IntelligentEngineStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String ENGINES = "/api/v1/engines";
    private static final String DEVICES = "/api/v1/devices";

    private final Map<String, JsonNode> engines = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> devices = new ConcurrentHashMap<>();
    private final List<JsonNode> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        IntelligentEngineStandIn engine = start(Integer.parseInt(args[0]),
                args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Intelligent Engine stand-in listening on 127.0.0.1:" + engine.getPort());
    }

    /**
     * @param port the port, 0 for any free one
     * @param keystore a PKCS12 keystore to serve HTTPS with, or null for HTTP
     */
    public static IntelligentEngineStandIn start(int port, String keystore, String password) throws Exception {
        IntelligentEngineStandIn engine = new IntelligentEngineStandIn();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore == null) {
            engine.server = HttpServer.create(address, 0);
        } else {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            engine.server = https;
        }
        engine.server.createContext(ENGINES, exchange -> engine.answer(exchange, ENGINES));
        engine.server.createContext(DEVICES, exchange -> engine.answer(exchange, DEVICES));
        engine.server.start();
        return engine;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return each request received, as {"method", "path", "body"}
     */
    public List<JsonNode> getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, String resource) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(resource.length()).replaceFirst("^/", "");
        JsonNode body = MAPPER.readTree(exchange.getRequestBody());
        ObjectNode request = MAPPER.createObjectNode().put("method", method).put("path", path);
        request.set("body", body.isMissingNode() ? null : body);
        received.add(request);
        System.out.println("IE received " + request);

        boolean isEngine = ENGINES.equals(resource);
        Map<String, JsonNode> store = isEngine ? engines : devices;
        JsonNode answer = null;
        int status;
        if ("POST".equals(method)) {
            String key = isEngine ? body.path("engineData").path("engineID").asText()
                    : body.path("device").path("id").asText();
            if (isEngine && store.containsKey(key)) {
                status = 403; // registered already
            } else {
                store.put(key, body);
                status = 201;
            }
        } else if ("GET".equals(method) && isEngine) {
            answer = store.get(id);
            status = answer == null ? 403 : 200;
        } else if ("DELETE".equals(method)) {
            status = store.remove(id) == null ? 404 : 200;
        } else {
            status = 405;
        }
        byte[] bytes = answer == null ? new byte[0] : MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
