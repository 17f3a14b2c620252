/*
 * Turns each element of a newly added events payload into a platform event. It finds a
 * transformation rule for the ieeventslistener source and the element's sourceTypeKey, enriches a
 * copy of the element, runs the rule's transform action, and creates the output in the events
 * service. If the first attempt returns false, the element is tried once more under the
 * UNKNOWN_EVENT_TYPE rule. The added entry is returned unchanged.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;

@Component("ieEventAddedHandler")
public class IEEventAddedHandler implements OnEntryAdded {

    private static final Logger LOGGER = LoggerFactory.getLogger(IEEventAddedHandler.class);
    private static final String UNKNOWN_TYPE = "UNKNOWN_EVENT_TYPE";
    private static final String SOURCE_PATH = "ieeventslistener";
    private static final String SOURCE = "source";
    private static final JsonNodeFactory jsonFactory = JsonNodeFactory.instance;

    @Autowired
    DomainServiceFactory factory;

    @Autowired
    private HandlerHelper ieHandlerHelper;

    @Override
    public JsonNode onEntryAdded(JsonNode dataIn) {

        LOGGER.debug("IEEventAddedHandler.onEntryAdded called.");

        JsonNode data = dataIn.get("payload");
        Iterator<JsonNode> elementsIterator = data.elements();
        while (elementsIterator.hasNext()) {
            JsonNode node = elementsIterator.next();

            // A missing or null sourceTypeKey gives null, and String.valueOf turns that into the
            // literal type "null" in the rule query.
            String type = node.path("sourceTypeKey").asText(null);
            // if the event wasn't created go ahead and create it with the unknown type
            if(!createEvent(node, type)) {
                LOGGER.debug("Event {} is an unknown type.  Publishing as Unknown Type.", type);
                createEvent(node, UNKNOWN_TYPE);
            }
        }

        return dataIn;
    }

    /**
     * Returns false when no rule matches the type, when the referenced asset is not found, or when
     * the transform yields null; each false triggers the caller's retry. The deep copy matters
     * because the timestamp is rewritten below, and on a shared node the retry would try to parse
     * an ISO string as a number.
     */
    private boolean createEvent(JsonNode event, String type) {
        // each attempt converts the timestamp of its own copy of the event
        JsonNode dataIn = event.deepCopy();

        DomainService transformerService = factory.get("transformationrules");
        Filter filter = new Filter();
        filter.setQuery(Criteria.where("sourcePath").is(SOURCE_PATH)
                .and("type").is(String.valueOf(type)).getCriteriaObject().toString());
        // Page 0 of size 1 fetches at most one rule, so only the first rule returned for this
        // source path and type is used.
        Page<JsonNode> page = transformerService.getPage(new PageRequest(0, 1), filter);
        if (!page.hasContent()) {
            LOGGER.info("IEEventAddedHandler createEvent: event list is empty " + dataIn.asText());
            return false;
        }

        JsonNode rule = page.iterator().next();
        // Wrap the event as the source for the transformation rule
        ObjectNode source = jsonFactory.objectNode();
        String date = ieHandlerHelper.convertToDateFormat(dataIn.get("eventTimestamp").asText());
        ((ObjectNode) dataIn).put ("eventTimestamp", date);

        // asText(null) gives null for both a missing field and an explicit JSON null, so both
        // cases take the else branch and get an empty subjectObjectId.
        String subjectObjectId = dataIn.path("subjectObjectId").asText(null);

        // when the referenced asset doesn't exist the event isn't created
        if(subjectObjectId != null) {
            JsonNode device = getAsset(subjectObjectId);
            if (device == null) {
                return false;
            }
            ((ObjectNode) dataIn).put ("eventName", device.get("name").asText(null));
            ((ObjectNode) dataIn).set("data", device);
        } else {
            ((ObjectNode) dataIn).put ("subjectObjectId", "");
        }

        // Makes sure sourceObjectId is always present as text, defaulting to an empty string, so
        // every event reaches the rule with the same fields.
        String sourceObjectId = dataIn.path("sourceObjectId").asText("");
        ((ObjectNode) dataIn).put ("sourceObjectId", sourceObjectId);

        source.set(SOURCE, dataIn);

        // The rule is addressed by whatever field the service reports as its id property, and the
        // enriched event is passed wrapped as {"source": event}.
        JsonNode dataOut = transformerService.executeAction(
                rule.get(transformerService.getIdProperty()).asText(), "transform", source);

        if (dataOut == null) {
            LOGGER.info("IEEventAddedHandler createEvent: event transformation output is empty " + dataIn.asText());
            return false;
        }
        DomainService service = factory.get("events");
        LOGGER.debug("About to publish Event : {}", dataOut);
        service.create(dataOut);
        LOGGER.debug("Successfully created Event : {}", dataOut);
        return true;
    }

    private JsonNode getAsset(String assetId) {
        DomainService assetService = factory.get("assets");
        return assetService.getById(assetId, null);
    }
}
