/*
 * Asks the engine work handler to collect text datapoints for each monitored object whose
 * datapoint collection rules include a text value category. If the monitoredobjects service is
 * unavailable it does nothing. In both cases the incoming job node is returned as the result, so
 * the job must be a JSON object for the cast to succeed.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collects text datapoints for monitored objects that have text datapoint collection rules.
 */
public class DatapointCollectorCommand implements OnExecuteCommand {
    @Autowired
    EngineWorkHandler engineWorkHandler;

    @Autowired
    private DomainServiceFactory factory;

    private static final Logger LOGGER = LoggerFactory.getLogger(DatapointCollectorCommand.class);


    public ObjectNode onExecuteCommand(JsonNode job) {
        LOGGER.debug("Started Job with data : {}", job);

        if (factory.isAvailable("monitoredobjects")) {
            DomainService monitoredObjects = factory.get("monitoredobjects");
            Filter filter = new Filter();
            // $all with one case-insensitive, unanchored regex matches objects with at least one
            // rule whose valueCategory contains "text", such as "Text" or "plaintext".
            filter.setQuery("{ 'components.datapointCollectionRules.valueCategory': { $all: " +
                    "[{ $regex : 'text', $options: 'i' }] } }");
            monitoredObjects.forEach(filter, object -> engineWorkHandler.collectTextDatapoints(object));
        }

        return (ObjectNode)job;
    }
}
