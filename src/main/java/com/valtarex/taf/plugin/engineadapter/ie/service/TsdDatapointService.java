/*
 * Maps an IE datapoint payload and a caller-supplied value into a time-series record with name,
 * timestamp, value and a sensorId tag. It passes the record to the "tsddatapoints" domain service.
 * Errors when creating the record are logged and swallowed, but errors while converting the
 * payload reach the caller.
 */
package com.valtarex.taf.plugin.engineadapter.ie.service;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TsdDatapointService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TsdDatapointService.class);
    private static final String LOOKUP_ID_SEPARATOR = "::";

    @Autowired
    private DomainServiceFactory factory;

    public void publishFromIEDatapoint(JsonNode ieDatapointPayload, String value) {
        publish(convertToTsdDatapoint(ieDatapointPayload, value));

    }

    public void publish(JsonNode tsdDatapoint) {
        // Any exception, including a missing service, is only logged, so the caller never sees a
        // failed publish.
        try {
            factory.get("tsddatapoints").create(tsdDatapoint);
        } catch (Exception exception) {
            LOGGER.error("TSD Service Plugin is not available, will not publish datapoint to TSD. {}", exception.getLocalizedMessage());
        }
    }

    private ObjectNode convertToTsdDatapoint(JsonNode ieDatapointPayload, String value) {
        ObjectNode dataOut = JsonUtil.createObjectNode();
        // lookupOID is expected as "<part0>::<part1>::<name>"
        String[] lookupIdParts = ieDatapointPayload.get("lookupOID").asText().split(LOOKUP_ID_SEPARATOR);
        // Checked only when the JVM runs with assertions enabled.
        assert (lookupIdParts.length == 3);
        dataOut.put("name", lookupIdParts[2]);
        String timestamp = ieDatapointPayload.path("dataTimeStamp").asText();
        // The timestamp must be a numeric string; a missing one gives "", and parseLong throws
        // NumberFormatException outside publish's try.
        dataOut.put("timestamp", Long.parseLong(timestamp));
        dataOut.put("value", value);
        dataOut.putObject("tags").put("sensorId", lookupIdParts[0] + LOOKUP_ID_SEPARATOR + lookupIdParts[1]);
        return dataOut;
    }
}
