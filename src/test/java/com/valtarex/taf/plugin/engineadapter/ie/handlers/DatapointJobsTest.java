/*
 * Checks the handlers for IE datapoint, text datapoint and event callbacks, and the collector that
 * reads text datapoints from devices. The overridden start adds a listener on the Hazelcast topic
 * 'datapoints', and the listener queues every published node. nextPublished then takes these nodes
 * one at a time in arrival order. The tests also check the stored copies in the Hazelcast map, in
 * 'tsddatapoints' and in 'events'. Every test must call start first, because removeListener uses
 * the topic that start sets.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.handlers.OnQueueEntryAdded;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hazelcast.core.ITopic;
import com.hazelcast.instance.HazelcastInstanceFactory;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * The IE callbacks, the text datapoint collection and the work queue's text datapoints: what is published
 * on Hazelcast, to the TSD and as events.
 */
public class DatapointJobsTest extends PluginTestSupport {

    /**
     * Both text datapoints spell their category differently, 'TEXT' and 'Text', and both match
     * case-insensitively. State PendingCreate makes the work queue create the device. engineId
     * 'ie-1' matches engine("ie-1").
     */
    private static final String TEXT_OBJECT = "{_id: 'mo-1', objectId: 'ups-1', engineId: 'ie-1', state: 'PendingCreate', "
            + "agent: {identification: {address: 'ups-1.local'}, protocolConfiguration: {protocolProgrammaticName: 'snmp', "
            + "snmp: {snmpVersion: '2c'}}}, components: [{componentIdentifier: 'base', eventCollectionRules: [], "
            + "datapointCollectionRules: [{datapointProgrammaticName: 'firmware', datapointCorrelationId: "
            + "'ups-1::base::firmware', valueCategory: 'TEXT', datapoint: {address: '1.3.6.1.2.1.33.1.1.3.0'}}, "
            + "{datapointProgrammaticName: 'serial', datapointCorrelationId: 'ups-1::base::serial', valueCategory: "
            + "'Text', datapoint: {address: '1.3.6.1.2.1.33.1.1.4.0'}}]}]}";
    /**
     * Device values, keyed by address, are placed at the top level of the plug-in input. Only the
     * firmware address has a value, so the serial number is never collected.
     */
    private static final String FIRMWARE = "snmp: {'1.3.6.1.2.1.33.1.1.3.0': 'fw 2.1'}";
    /**
     * Both rules listen on 'ieeventslistener'. r-1 maps callback fields for type 'threshold'. r-2,
     * of type UNKNOWN_EVENT_TYPE, maps only sourceTypeKey to type. The asset 'ups-1' is present so
     * that event names can be resolved.
     */
    private static final String RULES = "transformationrules: [{_id: 'r-1', sourcePath: 'ieeventslistener', "
            + "type: 'threshold', mapping: {name: 'eventName', resourceId: 'subjectObjectId', time: 'eventTimestamp', "
            + "severity: 'severity'}}, {_id: 'r-2', sourcePath: 'ieeventslistener', type: 'UNKNOWN_EVENT_TYPE', "
            + "mapping: {type: 'sourceTypeKey'}}], assets: [{_id: 'ups-1', name: 'UPS 1'}]";

    /**
     * The listener fills this queue on Hazelcast's thread, and the test thread drains it.
     */
    private final BlockingQueue<JsonNode> published = new LinkedBlockingQueue<>();
    private ITopic<Object> topic;
    private String listener;

    @Override
    protected void start(String input) {
        // The plug-in context must exist before the Hazelcast instance 'mtp-default' can be looked
        // up by name.
        super.start(input);
        topic = HazelcastInstanceFactory.getHazelcastInstance("mtp-default").getTopic("datapoints");
        // The returned id is kept so that removeListener can detach exactly this listener.
        listener = topic.addMessageListener(message -> published.add((JsonNode) message.getMessageObject()));
    }

    @After
    public void removeListener() {
        // JUnit runs a subclass's @After methods before the superclass's stop, so the instance is
        // still running at this point.
        topic.removeMessageListener(listener);
    }

    private JsonNode nextPublished() throws InterruptedException {
        // Waits up to ten seconds, because publishing happens on another thread. A timeout gives
        // null, which fails the assertion with a message.
        JsonNode datapoint = published.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing published on the topic datapoints", datapoint);
        return datapoint;
    }

    private void entries(String handler, String payload) {
        // Wraps the payload array as {payload: [...]}, the entry shape the handlers read.
        bean(handler, OnEntryAdded.class).onEntryAdded(json("{payload: " + payload + "}"));
    }

    private List<JsonNode> withoutIds(String collection) {
        // Drops each document's generated _id, so documents can be compared with a literal.
        return documents(collection).stream().map(document -> (JsonNode) ((ObjectNode) document).without("_id"))
                .collect(Collectors.toList());
    }

    @Test
    public void datapointCallbackPublishesToHazelcastAndTheTsd() throws Exception {
        start("{}");
        // The lookupOID 'ups-1::base::load' splits at its last '::'. 'load' becomes the TSD name
        // and 'ups-1::base' becomes the sensorId tag. The string dataTimeStamp becomes a numeric
        // timestamp in the TSD and an ISO text in dt.
        entries("ieDataPointAddedHandler", "[{lookupOID: 'ups-1::base::load', dataTimeStamp: '1765400000000', "
                + "avgvalue: '42.5'}]");

        // The published node uses the correlation id both as cid and as _id.
        JsonNode expected = json("{typ: 'Datapoint', cid: 'ups-1::base::load', dt: '2025-12-10T20:53:20.000Z', "
                + "val: '42.5', _id: 'ups-1::base::load'}");
        assertEquals(expected, nextPublished());
        // The same node is stored in the repository map under its cid.
        assertEquals(expected, HazelcastInstanceFactory.getHazelcastInstance("mtp-default")
                .getMap("mtp.repository.datapoints").get("ups-1::base::load"));
        assertEquals(json("[{name: 'load', timestamp: 1765400000000, value: '42.5', tags: {sensorId: 'ups-1::base'}}]"),
                json(withoutIds("tsddatapoints").toString()));
    }

    @Test
    public void onlyAChangedValueIsPublishedAgain() throws Exception {
        start("{}");
        // Four entries are sent. The first carries avgvalue '1' and enumvalue 'on', and '1' is
        // published. The second repeats '1' and is not published. The third, with only 'on', is a
        // change and is published. 'a::b::empty' has no value and is published with an empty val.
        entries("ieDataPointAddedHandler", "[{lookupOID: 'a::b::mode', dataTimeStamp: '0', avgvalue: '1', enumvalue: 'on'}, "
                + "{lookupOID: 'a::b::mode', dataTimeStamp: '0', avgvalue: '1'}, "
                + "{lookupOID: 'a::b::mode', dataTimeStamp: '0', enumvalue: 'on'}, {lookupOID: 'a::b::empty', dataTimeStamp: '0'}]");

        assertEquals("1", nextPublished().path("val").asText());
        assertEquals("on", nextPublished().path("val").asText());
        assertEquals("", nextPublished().path("val").asText());
        // an empty value is not sent to the TSD
        assertEquals(3, documents("tsddatapoints").size());
    }

    @Test
    public void textDatapointCallbackPublishesTheTextValue() throws Exception {
        start("{}");
        // The text handler reads its value from dpvalue rather than avgvalue.
        entries("ieTextDataPointAddedHandler", "[{lookupOID: 'ups-1::base::model', dataTimeStamp: '0', dpvalue: 'GXT5'}]");

        JsonNode datapoint = nextPublished();
        assertEquals("ups-1::base::model", datapoint.path("cid").asText());
        assertEquals("GXT5", datapoint.path("val").asText());
    }

    @Test
    public void eventCallbackCreatesTheEventOfItsTypesRule() {
        start("{domains: {" + RULES + "}}");
        // sourceTypeKey 'threshold' selects rule r-1.
        entries("ieEventAddedHandler", "[{sourceTypeKey: 'threshold', eventTimestamp: '1765400000000', "
                + "subjectObjectId: 'ups-1', severity: 'Critical'}]");

        // The name 'UPS 1' comes from the asset of subjectObjectId, not from the callback.
        // eventTimestamp becomes ISO text.
        assertEquals(json("[{name: 'UPS 1', resourceId: 'ups-1', time: '2025-12-10T20:53:20.000Z', severity: 'Critical'}]"),
                json(withoutIds("events").toString()));
    }

    @Test
    public void eventOfAnUnknownTypeFallsBackAndAnUnknownAssetMakesNoEvent() {
        start("{domains: {" + RULES + "}}");
        // 'fanFailure' has no rule of its own, so r-2 applies. The second entry names the unknown
        // asset 'nobody', so it creates no event at all.
        entries("ieEventAddedHandler", "[{sourceTypeKey: 'fanFailure', eventTimestamp: '0', subjectObjectId: 'ups-1'}, "
                + "{sourceTypeKey: 'threshold', eventTimestamp: '0', subjectObjectId: 'nobody'}]");

        assertEquals(json("[{type: 'fanFailure'}]"), json(withoutIds("events").toString()));
    }

    @Test
    public void collectorPublishesTheTextDatapointsTheDeviceHolds() throws Exception {
        start("{domains: {monitoredobjects: [" + TEXT_OBJECT + "]}, " + FIRMWARE + "}");
        // Runs one collection pass over the stored monitored objects, with an empty command.
        bean("datapointCollectorCommand", DatapointCollectorCommand.class).onExecuteCommand(json("{}"));

        JsonNode datapoint = nextPublished();
        assertEquals("ups-1::base::firmware", datapoint.path("cid").asText());
        assertEquals("fw 2.1", datapoint.path("val").asText());
        // the serial number's address is not held by the device
        List<JsonNode> tsd = documents("tsddatapoints");
        assertEquals(1, tsd.size());
        assertEquals("firmware", tsd.get(0).path("name").asText());
    }

    @Test
    public void pendingCreateCollectsTheTextDatapoints() throws Exception {
        start("{domains: {engines: [" + engine("ie-1") + "], assets: [{_id: 'ups-1', name: 'UPS 1'}]}, " + FIRMWARE + "}");
        // Queuing a PendingCreate object posts the device and then collects its text datapoints in
        // the same call.
        bean("engineWorkHandler", OnQueueEntryAdded.class).onQueueEntryAdded(json("{payload: " + TEXT_OBJECT + "}"));

        assertEquals(1, received("POST", "/api/v1/devices").size());
        assertEquals("fw 2.1", nextPublished().path("val").asText());
    }

    @Test
    public void failedDeviceReadFailsTheCollection() {
        start("{domains: {monitoredobjects: [" + TEXT_OBJECT + "]}}");
        // Replaces the device read job so that it throws. The collector reports the message inside
        // brackets under a 500 key.
        context.getBean(JobService.class).register("taf-plugin-snmp.performGetData", job -> {
            throw new IllegalStateException("device unreachable");
        });
        try {
            bean("datapointCollectorCommand", DatapointCollectorCommand.class).onExecuteCommand(json("{}"));
            fail("a failed read was not reported");
        } catch (MtpRuntimeException e) {
            assertEquals("500 taf-plugin-ieadapter.datapoint-retrieval-task-failed [device unreachable]", e.getMessage());
        }
        // A poll with no wait checks that the queue is empty at this moment.
        assertNull(published.poll());
    }
}
