/*
 * Tests connectivity to one engine. It loads the engine record by the request's id and sends a GET
 * to /api/v1/engines/{id} on the engine's address and port. The response body is ignored. The
 * reply is Success when the request completes, NotRegistered on a 403, and Failed with a message
 * for any other error.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * A simple action to test engine communication and connectivity
 */
public class EngineMonitorAction implements OnExecuteCustomAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(EngineMonitorAction.class);

    private static final String ENGINE_RETRIEVE_INFO_ERROR="Unable to retrieve engine information.";
    private static final String DEFAULT_ENGINE_PORT_NO_SSL="4444";
    private static final String ENGINE_API_URL = "/api/v1/engines";

    @Autowired
    DomainServiceFactory factory;

    @Autowired
    private HandlerHelper ieHandlerHelper;

    @Override
    public ObjectNode onExecuteCustomAction(JsonNode dataIn) {
        LOGGER.debug("Engine Monitor action data {}", dataIn);

        String engineId = dataIn.path("id").asText();

        // get the engine
        DomainService enginesService = factory.get("engines");
        // If getById returned null, the path calls in the try block below would throw, and the
        // general catch would report Failed.
        JsonNode engine = enginesService.getById(engineId, null);

        ObjectNode actionResponse = JsonNodeFactory.instance.objectNode();
        actionResponse.put("status","Success");

        try {
            Map<String, String> arguments = new HashMap<>();
            arguments.put("address", engine.path("identification").path("address").asText());
            // asText with a default gives 4444 only when the port is absent or JSON null; a port
            // that is present is passed through as text.
            arguments.put("port", engine.path("communicationProperties").path("port").asText(DEFAULT_ENGINE_PORT_NO_SSL));
            arguments.put("id", engineId);

            // The helper appends /{id} and adds protocol from the engine's secure flag, so this
            // map must be mutable and must already hold address, port and id.
            ieHandlerHelper.getForDevice(engine, ENGINE_API_URL, arguments);

        } catch (HttpClientErrorException e) {
            LOGGER.debug(ENGINE_RETRIEVE_INFO_ERROR, e);

            // HttpClientErrorException covers only 4xx replies. Server errors and connection
            // failures reach the general catch instead.
            if(e.getStatusCode() == HttpStatus.FORBIDDEN) {
                actionResponse.put("status","NotRegistered");
                actionResponse.put("statusMessage", ENGINE_RETRIEVE_INFO_ERROR + " Engine not registered.");
            } else {
                actionResponse.put("status","Failed");
                actionResponse.put("statusMessage", ENGINE_RETRIEVE_INFO_ERROR + " Encountered problem retrieving engine information. HTTP Status Code: " + e.getStatusCode());
            }

        } catch(Exception e) {
            LOGGER.debug(ENGINE_RETRIEVE_INFO_ERROR, e);

            actionResponse.put("status","Failed");
            actionResponse.put("statusMessage", ENGINE_RETRIEVE_INFO_ERROR + " Exception Message: " + e.getMessage());
        }

        return actionResponse;
    }
}
