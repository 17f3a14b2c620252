/*
 * Publishes each element of a newly added datapoint payload as telemetry. When that publish
 * returns a non-empty value, it passes the element and the value on to the time-series publish.
 * The entry itself is returned unchanged.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.taf.plugin.engineadapter.ie.service.DatapointService;
import com.valtarex.taf.plugin.engineadapter.ie.service.TsdDatapointService;
import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("ieDataPointAddedHandler")
public class IEDataPointAddedHandler implements OnEntryAdded {

    @Autowired
    private DatapointService datapointService;
    
    @Autowired 
    private TsdDatapointService tsdDatapointService;
    
    @Override
    public JsonNode onEntryAdded(JsonNode dataIn) {
        dataIn.get("payload").forEach(node -> 
        {
        	String value = datapointService.publishTelemetryFromIEDatapoint(node);
        	// isEmpty is true for both null and "", so the second publish is skipped in either
        	// case.
        	if (!StringUtils.isEmpty(value))
        		tsdDatapointService.publishFromIEDatapoint(node, value);
        }
        );

        return dataIn;
    }
}
