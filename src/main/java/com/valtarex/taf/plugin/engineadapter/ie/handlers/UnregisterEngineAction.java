/*
 * Custom action that removes an engine's registration from the engine itself. It loads the engine
 * record by the top-level id of the input. It then sends a delete for that id through
 * HandlerHelper to /api/v1/engines at the engine's address and port. It reports Success or Failed,
 * with a statusMessage, in the returned node.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.HttpClientErrorException;

public class UnregisterEngineAction implements OnExecuteCustomAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnregisterEngineAction.class);

    @Autowired
    DomainServiceFactory factory;

    @Autowired
    private HandlerHelper ieHandlerHelper;

    private static final String DEFAULT_PORT_UNSECURE = "4444";
    private static final String ENGINE_RESOURCE_API = "/api/v1/engines";

    @Override
    public ObjectNode onExecuteCustomAction(JsonNode dataIn) {
        LOGGER.debug("Unregistration action data {}", dataIn);

        // The id comes from the top-level id field, not from a parameter object as in
        // registration, and must be present.
        String engineId = dataIn.get("id").asText();
        DomainService enginesService = factory.get("engines");

        JsonNode engine = enginesService.getById(engineId, null);

        Map<String, String> arguments = new HashMap<>();
        arguments.put("address", engine.path("identification").path("address").asText());
        // The port defaults to 4444 when the engine record gives none.
        arguments.put("port", engine.path("communicationProperties").path("port").asText(DEFAULT_PORT_UNSECURE));

        ObjectNode actionResponse = JsonUtil.createObjectNode();
        // Success stands unless one of the catch blocks below overwrites it.
        actionResponse.set("status", new TextNode("Success"));

        try {
            ieHandlerHelper.deleteRequestToIEEngine(engine, engineId, ENGINE_RESOURCE_API, arguments);

        } catch (HttpClientErrorException e) {
            // Client error responses report their status code; unlike registration, no status is
            // treated specially.
            LOGGER.debug("Unable to unregister engine {}", e);

            actionResponse.put("status", "Failed");
            actionResponse.put("statusMessage",
                    "Unable to unregister. Encountered problem unregistering engine. HTTP Status Code: "
                            + e.getStatusCode());

        } catch (Exception e) {
            // Any other exception becomes Failed with its message and is not rethrown.
            LOGGER.debug("Unable to unregister engine {}", e);

            actionResponse.put("status", "Failed");
            actionResponse.put("statusMessage",
                    "Unable to unregister. Encountered problem unregistering engine. Exception Message: " + e.getMessage());
        }

        return actionResponse;
    }
}
