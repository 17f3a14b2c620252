/*
 * On each added entry, hands every element of its payload to DatapointService for text publishing
 * and returns the entry unchanged.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.taf.plugin.engineadapter.ie.service.DatapointService;
import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ieTextDataPointAddedHandler")
public class IETextDataPointAddedHandler implements OnEntryAdded {

    @Autowired
    private DatapointService datapointService;

    @Override
    public JsonNode onEntryAdded(JsonNode dataIn) {
        // Requires a payload field; an empty payload publishes nothing.
        dataIn.get("payload").forEach(dp -> datapointService.publishTextFromIEDatapoint(dp));

        return dataIn;
    }
}
