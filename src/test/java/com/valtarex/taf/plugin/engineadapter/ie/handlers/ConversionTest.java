/*
 * Checks that EngineWorkHandler.convert turns a monitored object into the device node for SNMP v3,
 * Modbus and BACnet objects. Each test starts the plug-in once with the asset 'd-1', whose name
 * and product become the device's name and deviceType. It then compares parts of the converted
 * device with whole JSON nodes. Because whole nodes are compared, array order matters and an
 * unexpected extra field fails the test.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

/** The conversion of a monitored object into an IE device. */
public class ConversionTest extends PluginTestSupport {

    /**
     * Starts a new plug-in context on every call, so each test calls this only once. The asset's
     * _id matches the objectId 'd-1' of every input here. Its name holds angle brackets so that
     * escaping can be checked. path("device") yields a missing node rather than null, so a bad
     * conversion shows up as a failed assertion.
     */
    private JsonNode convert(String monitoredObject) {
        start("{domains: {assets: [{_id: 'd-1', name: 'UPS <A>', product: {model: 'GXT5', modelQualifier: '6kVA'}}]}}");
        return bean("engineWorkHandler", EngineWorkHandler.class).convert(json(monitoredObject)).path("device");
    }

    @Test
    public void snmpV3ObjectBecomesAnIsoAddressedDevice() {
        // The 'model' rule sets only reportingRate 3600, so its collection interval and its
        // aggregation interval are both 3600. 'load' sets samplingRate 10 and reportingRate 60,
        // which give interval 10 and aggregationL2Interval 60. 'onBattery' takes its address from
        // its trap constraint value. 'fault' takes its address from ie.address, which holds two
        // addresses joined by a pipe.
        JsonNode device = convert("{objectId: 'd-1', monitoringConfiguration: {controllerId: 'c-1'}, agent: {"
                + "identification: {address: 'ups.local'}, protocolConfiguration: {protocolProgrammaticName: 'SNMP', "
                + "snmp: {snmpVersion: '3', version3Configuration: {username: 'admin', authPassword: 'secret'}}, "
                + "communicationProperties: {port: 1161}}}, components: [{componentIdentifier: 'base', "
                + "datapointCollectionRules: [{datapointProgrammaticName: 'model', datapointCorrelationId: 'd-1::b::model', "
                + "valueCategory: 'Text', datapoint: {address: '1.3.6.1.2.1.1.1.0'}, monitoringProperties: "
                + "{reportingRate: 3600}}, {datapointProgrammaticName: 'load', datapointCorrelationId: 'd-1::b::load', "
                + "valueCategory: 'Numeric', valueTypeInAsset: 'Float', access: 'Read', datapoint: {address: "
                + "'1.3.6.1.2.1.33.1.4.4.1.5.1'}, monitoringProperties: {reportingRate: 60, samplingRate: 10, "
                + "statusInterval: 45}, datapointThresholds: {thresholdChecksEnabled: true, thresholdHighWarning: 80, "
                + "thresholdHighCritical: 95}}], eventCollectionRules: [{eventProgrammaticName: 'onBattery', trap: {"
                + "matchingConstraintSets: [{constraints: [{value: '1.3.6.1.2.1.33.2.0.1'}]}]}}, "
                + "{eventProgrammaticName: 'fault', ie: {address: '1.3.6.1.4.1.476.1|1.3.6.1.4.1.476.2'}}]}]}");

        // The protocol name 'SNMP' joined with snmpVersion '3' gives 'SNMPV3'.
        assertEquals("SNMPV3", device.path("protocolProgrammaticName").asText());
        assertEquals("c-1", device.path("controllerId").asText());
        // The asset name 'UPS <A>' arrives with its angle brackets escaped as entities.
        assertEquals("UPS &lt;A&gt;", device.path("name").asText());
        assertEquals(json("{modelName: 'GXT5', modelQualifier: '6kVA'}"), device.path("deviceType"));
        // The version-3 username and authPassword come before PORT. The numeric port 1161 is
        // carried as the text '1161'.
        assertEquals(json("[{programmaticName: 'USERNAME', value: 'admin'}, {programmaticName: 'AUTH_PASSWORD', "
                + "value: 'secret'}, {programmaticName: 'PORT', value: '1161'}]"), device.path("properties"));
        // The leading '1.' of each address becomes 'iso.'. ValueCategory gives 'Text' the nature
        // TEXT and 'Numeric' the nature PARAMETRIC. 'Float' becomes DATA_POINT_VALUE_TYPE_FLOAT
        // and 'Read' becomes RO. 'model' sets neither valueTypeInAsset nor access, so it has
        // neither field.
        assertEquals(json("[{programmaticName: 'model', addressObject: 'iso.3.6.1.2.1.1.1.0', division: 'COLL', "
                + "nature: 'TEXT'}, {programmaticName: 'load', addressObject: 'iso.3.6.1.2.1.33.1.4.4.1.5.1', "
                + "division: 'COLL', nature: 'PARAMETRIC', valueTypeInDevice: 'DATA_POINT_VALUE_TYPE_FLOAT', "
                + "access: 'RO'}]"), device.path("datapoints"));
        // Both collection rules come first, in datapoint order, and are followed by the threshold
        // rule and the status rule for 'load'. Only 'load' enables threshold checks and sets
        // statusInterval 45. Its thresholds 80 and 95 become the value objects highWarning and
        // highCritical.
        assertEquals(json("[{collection: {id: 'd-1::b::model', datapointProgrammaticName: 'model', "
                + "aggregationL2Interval: 3600, interval: 3600}}, {collection: {id: 'd-1::b::load', "
                + "datapointProgrammaticName: 'load', aggregationL2Interval: 60, interval: 10}}, {threshold: {"
                + "datapointProgrammaticName: 'load', highWarning: {value: 80}, highCritical: {value: 95}}}, "
                + "{status: {datapointProgrammaticName: 'load', interval: 45}}]"), device.path("rules"));
        // The pipe-joined 'fault' address is rewritten part by part and joined with a pipe again.
        assertEquals(json("[{addressObject: 'iso.3.6.1.2.1.33.2.0.1', programmaticName: 'onBattery'}, "
                + "{addressObject: 'iso.3.6.1.4.1.476.1|iso.3.6.1.4.1.476.2', programmaticName: 'fault'}]"),
                device.path("events"));
    }

    @Test
    public void modbusObjectKeepsItsAddressesAndComputesItsCalculatedDatapoint() {
        JsonNode device = convert("{objectId: 'd-1', agent: {identification: {address: 'meter.local'}, "
                + "protocolConfiguration: {protocolProgrammaticName: 'modbus', modbus: {slaveId: 3, byteOrder: 'BigEndian'}, "
                + "communicationProperties: {port: 502, timeout: 5}}}, parameters: [{definition: 'UNIT', value: 'kW'}, "
                + "{definition: 'RETRIES', defaultValue: '3'}], "
                + "components: [{componentIdentifier: 'base', eventCollectionRules: [], datapointCollectionRules: [{"
                + "datapointProgrammaticName: 'voltage', datapointCorrelationId: 'd-1::b::voltage', datapoint: {address: "
                + "'40001'}, microBlockReference: {microBlock: {parameters: {raw: {}, out: {}}, expressions: [{"
                + "expression: '$(out) = $(raw) / 10'}]}}}, {datapointProgrammaticName: 'power', datapointCorrelationId: "
                + "'d-1::b::power', type: 'Calculated', microBlockReference: {microBlock: {parameters: {V: {}, "
                + "I: {}, P: {}}, expressions: [{expression: '$(P)=$(V)*$(I)'}]}, parameterMappings: "
                + "{V: {datapointProgrammaticName: 'voltage'}, I: {datapointProgrammaticName: 'current'}, "
                + "P: {datapointProgrammaticName: 'power'}}}}]}]}");

        // The lower-case 'modbus' becomes upper case.
        assertEquals("MODBUS", device.path("protocolProgrammaticName").asText());
        // Properties come in three groups, in this order. First come the object parameters, then
        // PORT and TIMEOUT from communicationProperties, then the Modbus settings SLAVEID and
        // BYTEORDER.
        assertEquals(json("[{programmaticName: 'UNIT', value: 'kW'}, {programmaticName: 'RETRIES', value: '3'}, "
                + "{programmaticName: 'PORT', value: '502'}, "
                + "{programmaticName: 'TIMEOUT', value: '5'}, {programmaticName: 'SLAVEID', value: '3'}, "
                + "{programmaticName: 'BYTEORDER', value: 'BigEndian'}]"), device.path("properties"));
        // The address '40001' is kept as given. voltage sets no valueCategory and carries no
        // nature. The calculated power has no address, gets division COLL_COMP_ENG and gets nature
        // PARAMETRIC.
        assertEquals(json("[{programmaticName: 'voltage', division: 'COLL', deviceToNormal: 'VAL / 10', "
                + "addressObject: '40001'}, {programmaticName: 'power', division: 'COLL_COMP_ENG', nature: 'PARAMETRIC', "
                + "computation: {computationFormula: 'VAL(voltage)*VAL(current)'}}]"), device.path("datapoints"));
        // Only the number of rules is checked for this object.
        assertEquals(2, device.path("rules").size());
    }

    @Test
    public void bacnetObjectCarriesItsNetworkProperties() {
        // The bbmdServer address, port and timeout become BBMDADDR, BBMDPORT and BBMDTIMEOUT.
        // isRouter true becomes '1', and networkNodeNumber becomes NODE.
        JsonNode device = convert("{objectId: 'd-1', agent: {identification: {address: 'crac.local'}, "
                + "protocolConfiguration: {protocolProgrammaticName: 'BACnet', bacnet: {deviceId: 1201, bbmdServer: {"
                + "address: 'bbmd.local', port: 47809, timeout: 3}, isRouter: true, networkNumber: 5, "
                + "networkNodeNumber: 7}, communicationProperties: {port: 47808, timeout: 2}}}, parameters: [{"
                + "definition: 'RETRIES', defaultValue: '3'}], components: [{componentIdentifier: 'base', "
                + "eventCollectionRules: [], datapointCollectionRules: [{datapointProgrammaticName: 'supplyTemp', "
                + "datapointCorrelationId: 'd-1::b::supplyTemp', datapoint: {address: 'analog-input,1'}, "
                + "monitoringProperties: {reportingRate: 60}}]}]}");

        assertEquals("BACNET", device.path("protocolProgrammaticName").asText());
        // The order is the same as for Modbus: parameters, then PORT and TIMEOUT, then the BACnet
        // settings.
        assertEquals(json("[{programmaticName: 'RETRIES', value: '3'}, {programmaticName: 'PORT', value: '47808'}, "
                + "{programmaticName: 'TIMEOUT', value: '2'}, {programmaticName: 'DEVICEID', value: '1201'}, "
                + "{programmaticName: 'BBMDADDR', value: 'bbmd.local'}, {programmaticName: 'BBMDPORT', value: '47809'}, "
                + "{programmaticName: 'BBMDTIMEOUT', value: '3'}, {programmaticName: 'ISROUTER', value: '1'}, "
                + "{programmaticName: 'NETWORKNUM', value: '5'}, {programmaticName: 'NODE', value: '7'}]"),
                device.path("properties"));
        assertEquals("analog-input,1", device.path("datapoints").get(0).path("addressObject").asText());
        // The second rule is a status rule with interval 30, even though the input sets no
        // statusInterval.
        assertEquals(json("{status: {datapointProgrammaticName: 'supplyTemp', interval: 30}}"), device.path("rules").get(1));
    }
}
