/*
 * Turns IE datapoint payloads into datapoint JSON objects with the fields typ, cid, dt and val. It
 * stores them in a shared Hazelcast map and broadcasts them on the "datapoints" topic. A map local
 * to this instance holds the last value seen for each id, so only a changed value is broadcast. An
 * unchanged value only refills the cache entry if it has expired.
 */
package com.valtarex.taf.plugin.engineadapter.ie.service;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.taf.plugin.engineadapter.ie.handlers.HandlerHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.instance.HazelcastInstanceFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;

public class DatapointService {

    private static final String ID = "_id";
    private static final String DATAPOINTS_TOPIC = "datapoints";
    private static final String DP_TYPE_DATAPOINT = "Datapoint";
    private static final String DATE = "dt";
    private static final String TYPE = "typ";
    private static final long MAX_IDLE_SECONDS = 600L;

    private final IMap<String,JsonNode> datapointCache;

    private HazelcastInstance hazelcastInstance;

    /**
     * Last published value per cid, held in this JVM only; isCov reads it and replaces it on each
     * publish.
     */
    private final ConcurrentHashMap<String,String> datapointValues;

    @Autowired
    private HandlerHelper ieHandlerHelper;

    @Autowired
    public DatapointService() {
        hazelcastInstance = HazelcastInstanceFactory.getHazelcastInstance("mtp-default");
        datapointCache = hazelcastInstance.getMap("mtp.repository.datapoints");
        datapointValues = new ConcurrentHashMap<>();
    }

    /**
     * Prefers avgvalue over enumvalue. It returns the extracted string so the caller can reuse the
     * same value.
     */
    public String publishTelemetryFromIEDatapoint(JsonNode ieDatapointPayload) {
        String value = getTelemetryValue(ieDatapointPayload);
        publish(convertToDatapoint(ieDatapointPayload, value));
        return value;
    }

    public void publishTextFromIEDatapoint(JsonNode ieDatapointPayload) {
        publish(convertToDatapoint(ieDatapointPayload, getTextValue(ieDatapointPayload)));

    }

    /**
     * The datapoint must be an ObjectNode carrying a cid, because the cast and the get().asText()
     * call fail otherwise.
     */
    public void publish(JsonNode datapoint) {
        String id = datapoint.get("cid").asText();
        ((ObjectNode) datapoint).put(ID, id);
        // A missing val compares as "". Example: publishing cid A with "5" twice broadcasts only
        // the first; a later "6" broadcasts again.
        if (isCov(id, datapoint.path("val").asText(""))) {
            // The 600 seconds is passed as Hazelcast's time-to-live, so the entry is overwritten
            // and its expiry restarts.
            datapointCache.set(id, datapoint, MAX_IDLE_SECONDS, TimeUnit.SECONDS);
            hazelcastInstance.getTopic(DATAPOINTS_TOPIC).publish(datapoint);
        } else {
            // Keeps any existing cached entry untouched, and writes one only if it has expired or
            // is absent.
            datapointCache.putIfAbsent(id, datapoint, MAX_IDLE_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Both reads and updates the stored value in one atomic put, so calling it twice for the same
     * value returns false the second time.
     */
    private boolean isCov(String id, String value) {
        String previous = datapointValues.put(id, value);
        // put returns the previous value, so if previous is null then the
        // datapoint has not been recorded and is always CoV
        if (previous == null) {
            return true;
        }
        return !value.equals(previous);
    }

    private ObjectNode convertToDatapoint(JsonNode ieDatapointPayload, String value) {
        ObjectNode dataOut = JsonUtil.createObjectNode();
        dataOut.put(TYPE, DP_TYPE_DATAPOINT);
        dataOut.set("cid", ieDatapointPayload.get("lookupOID"));
        String timeStamp = ieDatapointPayload.path("dataTimeStamp").asText();
        // A missing dataTimeStamp yields "" before it reaches the helper.
        dataOut.put(DATE, ieHandlerHelper.convertToDateFormat(timeStamp));
        dataOut.put("val", value);
        return dataOut;
    }

    private String getTelemetryValue(JsonNode dataIn) {
        if (dataIn.has("avgvalue")) {
            return dataIn.get("avgvalue").asText();
        } else {
            // Yields "" when neither field exists.
            return dataIn.path("enumvalue").asText("");

        }
    }

    private String getTextValue(JsonNode dataIn) {
        return dataIn.path("dpvalue").asText("");
    }

    /**
     * Forgets all recorded values on shutdown, so the next publish of every id counts as a change.
     */
    @PreDestroy
    private void preDestroy() {
        datapointValues.clear();
    }

}
