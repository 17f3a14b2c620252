/* Stand-in for the TAF monitoring commons' engine work queue handler: routes a monitored object by its state. */
package com.valtarex.taf.commons.monitoring;

import com.valtarex.mtp.core.generic.handlers.OnQueueEntryAdded;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEngineWorkHandler implements OnQueueEntryAdded {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEngineWorkHandler.class);

    private final String engineType;

    protected AbstractEngineWorkHandler(String engineType) {
        this.engineType = engineType;
    }

    @Override
    public JsonNode onQueueEntryAdded(JsonNode entry) {
        JsonNode monitoredObject = entry.path("payload");
        String state = monitoredObject.path("state").asText();
        if ("PendingCreate".equals(state)) {
            processPendingCreate(monitoredObject);
        } else if ("PendingDelete".equals(state)) {
            processPendingDelete(monitoredObject);
        } else {
            LOGGER.debug("{} work queue: nothing to do in state {}", engineType, state);
        }
        return entry;
    }

    protected abstract void processPendingCreate(JsonNode monitoredObject);

    protected abstract void processPendingDelete(JsonNode monitoredObject);
}
