/*
 * Runs IntelligentEngineStandIn on a free port before each test, without a keystore. A test then
 * calls start, which parses its lenient JSON input and starts the plug-in through PluginHost,
 * keeping the returned Spring context. The helpers look up beans and domain collections in that
 * context and filter the requests the server received. After each test the server stops, and the
 * context closes if one was started.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.ie.IntelligentEngineStandIn;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.host.PluginHost;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the plug-in through PluginHost, as the host does, with an Intelligent Engine stand-in beside it.
 */
public abstract class PluginTestSupport {

    /**
     * Single quotes and unquoted field names let the test JSON sit inside Java strings without
     * escapes.
     */
    private static final ObjectMapper LENIENT = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

    protected AnnotationConfigApplicationContext context;
    protected IntelligentEngineStandIn engine;

    @Before
    public void startEngine() throws Exception {
        // Port 0 takes a free port. With no keystore the server matches the secure false that
        // engine() sets.
        engine = IntelligentEngineStandIn.start(0, null, null);
    }

    @After
    public void stop() {
        engine.stop();
        // The context is null when a test stops before it calls start.
        if (context != null) {
            context.close();
        }
    }

    protected static JsonNode json(String text) {
        try {
            return LENIENT.readTree(text);
        } catch (IOException e) {
            // Malformed test JSON fails the test without a checked exception in every helper's
            // signature.
            throw new UncheckedIOException(e);
        }
    }

    protected void start(String input) {
        context = PluginHost.start(json(input));
    }

    protected <T> T bean(String name, Class<T> type) {
        return context.getBean(name, type);
    }

    protected DomainService collection(String name) {
        return context.getBean(DomainServiceFactory.class).get(name);
    }

    protected List<JsonNode> documents(String collection) {
        // Returns the content of the page that the collection gives for null arguments.
        return collection(collection).getPage(null, null).getContent();
    }

    /** An engine at the stand-in's address, reached over http, whose platform is reached over http. */
    protected String engine(String id) {
        // Port 8080 with secure false decides the http callback addresses sent at registration.
        return "{_id: '" + id + "', name: 'Engine " + id + "', identification: {address: 'localhost'}, "
                + "communicationProperties: {port: " + engine.getPort() + ", secure: false}, "
                + "platformIdentification: {address: '127.0.0.1'}, "
                + "platformCommunicationProperties: {port: 8080, secure: false}}";
    }

    /** What the stand-in received with that method and path. */
    protected List<JsonNode> received(String method, String path) {
        // Both method and path must match exactly, and the requests keep the order in which they
        // were received.
        return engine.getReceived().stream()
                .filter(request -> request.path("method").asText().equals(method)
                        && request.path("path").asText().equals(path))
                .collect(Collectors.toList());
    }
}
