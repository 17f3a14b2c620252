/*
 * Turns a monitored-object JSON record into a device payload for the intelligent engine and
 * registers it through HTTP at /api/v1/devices, or deletes the device there. Creation runs in a
 * fixed order: convert, then add the device, then collect text-valued datapoints once. Conversion
 * copies identity, protocol properties, datapoints, collection, threshold and status rules, and
 * events from the object's "base" component. Text datapoints are gathered through a synchronous
 * "performGetData" job and passed to the injected added-handler as a payload. The static mapping
 * tables are filled once when the class loads, and every log line that could hold SNMP credentials
 * goes through a masked deep copy.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnQueueEntryAdded;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.commons.monitoring.AbstractEngineWorkHandler;
import com.valtarex.taf.commons.monitoring.TafMonitoringRuntimeException;
import com.valtarex.taf.plugin.engineadapter.ie.constants.AdapterErrors;
import com.valtarex.taf.plugin.engineadapter.ie.constants.EnginePayloadMapper;
import com.valtarex.taf.plugin.engineadapter.ie.constants.ValueCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Work handler for one engine kind; the base class calls the processPending hooks and this class
 * supplies the conversion and HTTP steps.
 */
public class EngineWorkHandler extends AbstractEngineWorkHandler implements OnQueueEntryAdded {

    private static final Logger LOGGER = LoggerFactory.getLogger(EngineWorkHandler.class);
    /**
     * Text put in place of a leading "1" in addresses by formatAddress.
     */
    private static final String ISO ="iso";
    /**
     * Port used for engine HTTP calls when the engine record has no communicationProperties.port
     * or it is null.
     */
    private static final String IE_PORT_UNSECURE_DEFAULT = "4444";
    private static final String DEVICES_API_PATH = "/api/v1/devices";
    /**
     * Lower-cased input SNMP versions; buildSNMPProperties maps each to one of the engine protocol
     * names below.
     */
    private static final String SNMP_VERSION_1 = "1";
    private static final String SNMP_VERSION_2C = "2c";
    private static final String SNMP_VERSION_3 = "3";
    private static final String SNMP_ENGINE_V3 = "SNMPV3";
    private static final String SNMP_ENGINE_V2 = "SNMPV2";
    private static final String SNMP_ENGINE_V1 = "SNMPV1";

    /**
     * Pairs of threshold input key to output key, read in list order by buildThresholdRules;
     * filled in the static block.
     */
    private static final List<Pair<String, String>> thresholdPairs = new ArrayList<>(4);
    /**
     * Pairs of asset product key to deviceType key, shared by the SNMP, BACnet and Modbus
     * builders.
     */
    private static final List<Pair<String, String>> deviceTypePairs = new ArrayList<>(2);
    /**
     * Status rule interval used when the chosen status datapoint has no
     * monitoringProperties.statusInterval.
     */
    private static final JsonNode DEFAULT_STATUS_INTERVAL_SECONDS = JsonNodeFactory.instance.numberNode(30);
    private static final String MASKED_VALUE = "****";
    /**
     * Property programmatic names whose values maskCredentials hides; they match the names
     * buildSNMPProperties gives to the community strings and v3 passwords.
     */
    private static final Set<String> CREDENTIAL_PROPERTIES = new HashSet<>(
            Arrays.asList("READCOMMUNITY", "WRITECOMMUNITY", "AUTH_PASSWORD", "PRIVACY_PASSWORD"));

    /**
     * Source of the "engines" and "assets" domain services used to look up engine address data and
     * asset name and product.
     */
    @Autowired
    private DomainServiceFactory domainServiceFactory;

    /**
     * Sends device create and delete requests to the engine, spots 404 errors and runs the
     * synchronous data job.
     */
    @Autowired
    private HandlerHelper ieHandlerHelper;

    /**
     * Receives the collected text datapoint values, wrapped as {"payload": [...]}.
     */
    @Autowired
    private IEDataPointAddedHandler addedHandler;

    static {
        // List order is output order: a threshold rule lists its levels from low critical up to
        // high critical.
        thresholdPairs.add(new ImmutablePair<>("thresholdLowCritical", "lowCritical"));
        thresholdPairs.add(new ImmutablePair<>("thresholdLowWarning", "lowWarning"));
        thresholdPairs.add(new ImmutablePair<>("thresholdHighWarning", "highWarning"));
        thresholdPairs.add(new ImmutablePair<>("thresholdHighCritical", "highCritical"));

        deviceTypePairs.add(new ImmutablePair<>("model", "modelName"));
        deviceTypePairs.add(new ImmutablePair<>("modelQualifier", "modelQualifier"));
    }

    public EngineWorkHandler() {
        // Passes the fixed engine key to the base handler.
        super("intelligentEngine");
    }

    protected void processPendingCreate(JsonNode monitoredObject) {
        // TODO: Consider using json schema to convert the monitoringConfig structure to an IE device
        JsonNode deviceConfiguration = convert(monitoredObject);
        try {
            // Reads engineId with get, so the monitored object must carry it.
            addDeviceToEngine(monitoredObject.get("engineId").asText(), deviceConfiguration);
        } catch (Exception e) {
            // processException always throws, so when adding fails the text datapoint collection
            // below never runs.
            processException(e, AdapterErrors.UNABLE_TO_ADD_DEVICE);
        }
        try {
            // Runs only after the device was added; its own failure is caught and logged so the
            // create still counts as done.
            collectTextDatapoints(monitoredObject);
        } catch (Exception e) {
            // A failed text datapoint collection is only logged; the device has already been added
            LOGGER.error("Failed to collect text datapoints for: {}", maskCredentials(monitoredObject), e);
        }
    }

    protected void processPendingDelete(JsonNode monitoredObject) {
        // The delete request goes to the engine named by the monitored object, using that engine's
        // address and port.
        String engineId = monitoredObject.get("engineId").asText();

        DomainService enginesService = domainServiceFactory.get("engines");
        JsonNode engine = enginesService.getById(engineId, null);

        String deviceId = monitoredObject.get("objectId").asText();
        Map<String, String> arguments = new HashMap<>();
        arguments.put("address", engine.path("identification").path("address").asText());
        // asText with a default gives "4444" when the port is missing or null.
        arguments.put("port", engine.path("communicationProperties").path("port").asText(IE_PORT_UNSECURE_DEFAULT));

        try {
            ieHandlerHelper.deleteRequestToIEEngine(engine, deviceId, DEVICES_API_PATH, arguments);
        } catch (Exception e) {
            // A 404 means the engine does not hold the device, so it is only logged and the delete
            // is treated as done; any other error is rethrown by processException.
            if (ieHandlerHelper.isHttpNotFoundError(e)) {
                LOGGER.error(String.format("Delete of device %s from IE returned Not Found (404)", deviceId));
            } else {
                processException(e, AdapterErrors.UNABLE_TO_DELETE_DEVICE);
            }
        }
    }

    /**
     * Output shape is {"useOnlineInputOnly": true, "device": {...}}; every later step writes into
     * the inner "device" object.
     */
    protected JsonNode convert(JsonNode monitoredObject) {

        boolean needIso = false;
        ObjectNode device = JsonNodeFactory.instance.objectNode();
        device.put("useOnlineInputOnly", true);

        ObjectNode deviceNode = device.putObject("device");

        JsonNode deviceId = monitoredObject.path("objectId");
        // The id is copied only when objectId is present and not JSON null; otherwise the device
        // has no "id" key.
        if (!deviceId.isMissingNode() && !deviceId.isNull()) {
            deviceNode.put("id", deviceId.asText());
        }

        JsonNode controllerId = monitoredObject.path("monitoringConfiguration").path("controllerId");
        if (!controllerId.isMissingNode() && !controllerId.isNull()) {
            deviceNode.put("controllerId", controllerId.asText());
        }

        JsonNode protocolType = monitoredObject.path("agent").path("protocolConfiguration").path("protocolProgrammaticName");
        // Matching is on the lower-cased name, so "SNMP" and "snmp" both match; any other protocol
        // leaves the device without a protocol name, address, name, type or properties.
        switch (protocolType.asText().toLowerCase()) {
            case "snmp":
                buildSNMPProperties(monitoredObject, deviceNode);
                // needIso is set for SNMP only, so formatAddress runs on datapoint addresses for
                // SNMP devices only; event addresses are formatted for every protocol.
                needIso = true;
                break;
            case "modbus":
                buildModbusProperties(monitoredObject, deviceNode);
                break;
            case "bacnet":
                buildBacnetProperties(monitoredObject, deviceNode);
                break;
            default:
        }

        JsonNode components = monitoredObject.get("components");
        // we only care about the rule entries in the base component.
        JsonNode baseComponent = JsonUtil.findMatch((ArrayNode) components, "componentIdentifier", "base", false);
        if (baseComponent != null) {
            buildDatapointsCollectionRules(baseComponent, deviceNode, needIso);
            buildEventsNode(baseComponent, deviceNode);
        }

        // Runs after the protocol builders, because they are what set "name".
        escapeDeviceName(deviceNode);

        // Logs a masked copy; the returned device still holds the real credential values.
        LOGGER.info("device: {}", maskCredentials(device).toString());

        return device;
    }

    /**
     * Works on a deep copy so the payload that is sent keeps its real values, and accepts four
     * shapes: a converted payload (has "device"), a bare device node, a job (has "parameterData")
     * and a monitored object.
     */
    private static JsonNode maskCredentials(JsonNode node) {
        JsonNode copy = node.deepCopy();
        // A bare device node (as logged by the Modbus builder) has no "device" key, so its own
        // properties are scanned.
        JsonNode device = copy.has("device") ? copy.path("device") : copy;
        // path on an absent key yields a missing node, which iterates as empty, so shapes without
        // properties are skipped.
        for (JsonNode property : device.path("properties")) {
            if (property.isObject() && CREDENTIAL_PROPERTIES.contains(property.path("programmaticName").asText())) {
                ((ObjectNode) property).put("value", MASKED_VALUE);
            }
        }
        // Jobs keep the agent under parameterData; monitored objects keep it at the top level.
        JsonNode agent = copy.has("parameterData") ? copy.path("parameterData").path("agent") : copy.path("agent");
        JsonNode snmp = agent.path("protocolConfiguration").path("snmp");
        maskFields(snmp, "readCommunity", "writeCommunity");
        // If snmp or version3Configuration is absent, maskFields sees a non-object and does
        // nothing.
        maskFields(snmp.path("version3Configuration"), "authPassword", "privacyPassword");
        return copy;
    }

    /**
     * Replaces only fields that exist, so no masked keys are added to objects that lacked them.
     */
    private static void maskFields(JsonNode node, String... fields) {
        if (node.isObject()) {
            for (String field : fields) {
                if (node.has(field)) {
                    ((ObjectNode) node).put(field, MASKED_VALUE);
                }
            }
        }
    }

    /**
     * Escapes for XML 1.1 in place, e.g. "A&B" becomes "A&amp;B"; a device with no "name" key is
     * left as it is.
     */
    private ObjectNode escapeDeviceName(ObjectNode deviceNode) {
        if (deviceNode != null && !deviceNode.path("name").isMissingNode()) {
            String name = deviceNode.path("name").asText();
            name = StringEscapeUtils.escapeXml11(name);
            deviceNode.put("name", name);
        }
        return deviceNode;
    }

    /**
     * Fills protocol name, address, asset name and type, and the SNMP properties array on the
     * device node; the ISO address flag is set by the caller, not here.
     */
    private JsonNode buildSNMPProperties(JsonNode monitoredObject, ObjectNode deviceNode) {
        JsonNode snmpProtocolConfig = monitoredObject.path("agent")
                .path("protocolConfiguration")
                .path("snmp");

        JsonNode version = snmpProtocolConfig.path("snmpVersion");

        String snmpVersion = null;
        // With no snmpVersion at all the device gets no protocolProgrammaticName; any unknown
        // version, e.g. "4", falls back to SNMPV1.
        if (!version.isMissingNode()) {
            // Lower-casing makes "2C" match "2c" and map to SNMPV2.
            switch (version.asText().toLowerCase()) {
                case SNMP_VERSION_1:
                    snmpVersion = SNMP_ENGINE_V1;
                    break;
                case SNMP_VERSION_2C:
                    snmpVersion = SNMP_ENGINE_V2;
                    break;
                case SNMP_VERSION_3:
                    snmpVersion = SNMP_ENGINE_V3;
                    break;
                default:
                    snmpVersion = SNMP_ENGINE_V1;
                    break;
            }
            deviceNode.put("protocolProgrammaticName", snmpVersion);
        }

        // The address node is attached as it stands, so it keeps its JSON type.
        deviceNode.set("address", monitoredObject.path("agent").path("identification").path("address"));

        DomainService assetService = domainServiceFactory.get("assets");
        // The asset is looked up by the object's own objectId and must exist, since its "name" is
        // read next.
        JsonNode assetNode = assetService.getById(monitoredObject.get("objectId").asText(), null);

        deviceNode.set("name", assetNode.get("name"));

        ObjectNode deviceTypeNode = deviceNode.putObject("deviceType");
        // Copies product.model to modelName and product.modelQualifier to modelQualifier, skipping
        // missing or null values.
        deviceTypePairs.forEach(mapping -> {
            JsonNode value = assetNode.path("product").path(mapping.getKey());
            if (!value.isMissingNode() && !value.isNull()) {
                deviceTypeNode.set(mapping.getValue(), value);
            }
        });

        // addProperty adds only keys that are present, so a v2c agent without
        // version3Configuration gets only the community entries.
        ArrayNode properties = deviceNode.putArray("properties");
        addProperty(properties, snmpProtocolConfig, "readCommunity", "READCOMMUNITY");
        addProperty(properties, snmpProtocolConfig, "writeCommunity", "WRITECOMMUNITY");
        JsonNode v3Config = snmpProtocolConfig.path("version3Configuration");
        addProperty(properties, v3Config, "username", "USERNAME");
        addProperty(properties, v3Config, "securityLevel", "SECURITY_LEVEL");
        addProperty(properties, v3Config, "authAlgorithm", "AUTH_ALGORITHM");
        addProperty(properties, v3Config, "authPassword", "AUTH_PASSWORD");
        addProperty(properties, v3Config, "privacyAlgorithm", "PRIVACY_ALGORITHM");
        addProperty(properties, v3Config, "privacyPassword", "PRIVACY_PASSWORD");
        addProperty(properties, v3Config, "engineId", "ENGINE_ID");
        addProperty(properties, v3Config, "contextName", "CONTEXT_NAME");
        addProperty(properties, v3Config, "contextId", "CONTEXT_ID");

        ObjectNode portNode = JsonNodeFactory.instance.objectNode();
        portNode.put("programmaticName", "PORT");
        // asInt yields 0 for a missing port, so unlike the BACnet and Modbus builders a PORT entry
        // is always added, with "0" if no port is set.
        int port = monitoredObject.path("agent")
                .path("protocolConfiguration")
                .path("communicationProperties")
                .path("port").asInt();
        portNode.put("value", String.valueOf(port));
        properties.add(portNode);

        return deviceNode;
    }

    /**
     * Same layout as the Modbus builder: identity, then one entry per parameter, then optional
     * communication and BACnet fields, each in a fixed order.
     */
    private JsonNode buildBacnetProperties(JsonNode monitoredObject, ObjectNode deviceNode) {
        deviceNode.put("protocolProgrammaticName", "BACNET");
        deviceNode.set("address", monitoredObject.path("agent").path("identification").path("address"));

        DomainService assetService = domainServiceFactory.get("assets");
        // The asset is looked up by objectId and must exist, since its "name" is read next.
        JsonNode assetNode = assetService.getById(monitoredObject.get("objectId").asText(), null);

        deviceNode.set("name", assetNode.get("name"));

        ObjectNode deviceTypeNode = deviceNode.putObject("deviceType");
        deviceTypePairs.forEach(mapping -> {
            JsonNode value = assetNode.path("product").path(mapping.getKey());
            if (!value.isMissingNode() && !value.isNull()) {
                deviceTypeNode.set(mapping.getValue(), value);
            }
        });

        // A missing parameters node iterates as empty, so no parameter entries are added.
        JsonNode parameters = monitoredObject.path("parameters");
        ArrayNode bacnetProperties = JsonNodeFactory.instance.arrayNode();
        deviceNode.set("properties", bacnetProperties);
        for (JsonNode parameter : parameters) {
            // Each parameter must have a "definition"; its text becomes the property name.
            String name = parameter.get("definition")
                    .asText(null);
            String value = parameter.path("value").asText(null);
            // asText(null) gives null for a missing or JSON-null value, so defaultValue is used;
            // if both are absent the property value is JSON null.
            if (value == null) {
                value = parameter.path("defaultValue").asText(null);
            }

            ObjectNode propertyNode = JsonNodeFactory.instance.objectNode();
            propertyNode.put("programmaticName", name);
            propertyNode.put("value", value);
            bacnetProperties.add(propertyNode);
        }

        {
            // port is taken from agent.protocolConfiguration.communicationProperties.port
            JsonNode port = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("communicationProperties")
                    .path("port");
            // Numeric fields are sent as strings through asInt, e.g. port 47808 becomes "47808";
            // non-numeric text becomes "0".
            if (!port.isMissingNode() && !port.isNull()) {
                ObjectNode portNode = JsonNodeFactory.instance.objectNode();
                portNode.put("programmaticName", "PORT");
                portNode.put("value", String.valueOf(port.asInt()));
                bacnetProperties.add(portNode);
            }
        }
        {
            // Add the timeout value to IE properties, taken from
            // agent...communicationProperties.timeout
            JsonNode timeout = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("communicationProperties")
                    .path("timeout");
            // Communication timeout goes out as TIMEOUT, added only when present and not null.
            if (!timeout.isMissingNode() && !timeout.isNull()) {
                ObjectNode timeoutNode = JsonNodeFactory.instance.objectNode();
                timeoutNode.put("programmaticName", "TIMEOUT");
                timeoutNode.put("value", String.valueOf(timeout.asInt()));
                bacnetProperties.add(timeoutNode);
            }
        }
        {
            // BACnet device instance from the bacnet section, sent as DEVICEID.
            JsonNode device = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("bacnet")
                    .path("deviceId");
            if (!device.isMissingNode() && !device.isNull()) {
                ObjectNode deviceIdNode = JsonNodeFactory.instance.objectNode();
                deviceIdNode.put("programmaticName", "DEVICEID");
                deviceIdNode.put("value", String.valueOf(device.asInt()));
                bacnetProperties.add(deviceIdNode);
            }
        }
        {
            // BBMD address is copied as text; the BBMD port and timeout that follow are sent as
            // integer strings.
            JsonNode address = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("bacnet")
                    .path("bbmdServer")
                    .path("address");
            if (!address.isMissingNode() && !address.isNull()) {
                ObjectNode addressNode = JsonNodeFactory.instance.objectNode();
                addressNode.put("programmaticName", "BBMDADDR");
                addressNode.put("value", address.asText());
                bacnetProperties.add(addressNode);
            }
        }
        {
            JsonNode bacnetPort = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("bacnet")
                    .path("bbmdServer")
                    .path("port");
            if (!bacnetPort.isMissingNode() && !bacnetPort.isNull()) {
                ObjectNode bacnetPortNode = JsonNodeFactory.instance.objectNode();
                bacnetPortNode.put("programmaticName", "BBMDPORT");
                bacnetPortNode.put("value", String.valueOf(bacnetPort.asInt()));
                bacnetProperties.add(bacnetPortNode);
            }
        }
        {
            JsonNode bacnetTimeout = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("bacnet")
                    .path("bbmdServer")
                    .path("timeout");
            if (!bacnetTimeout.isMissingNode() && !bacnetTimeout.isNull()) {
                ObjectNode bacnetTimeoutNode = JsonNodeFactory.instance.objectNode();
                bacnetTimeoutNode.put("programmaticName", "BBMDTIMEOUT");
                bacnetTimeoutNode.put("value", String.valueOf(bacnetTimeout.asInt()));
                bacnetProperties.add(bacnetTimeoutNode);
            }
        }
        {
            JsonNode isRouter = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("bacnet")
                    .path("isRouter");
            // The boolean is written as "1" or "0" rather than true or false.
            if (!isRouter.isMissingNode() && !isRouter.isNull()) {
                ObjectNode isRouterNode = JsonNodeFactory.instance.objectNode();
                isRouterNode.put("programmaticName", "ISROUTER");
                isRouterNode.put("value", isRouter.asBoolean() ? "1" : "0");
                bacnetProperties.add(isRouterNode);
            }
        }
        {
            // Network number and node number are optional and are sent as NETWORKNUM and NODE.
            JsonNode networkNumber = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("bacnet")
                    .path("networkNumber");
            if (!networkNumber.isMissingNode() && !networkNumber.isNull()) {
                ObjectNode networkNumberNode = JsonNodeFactory.instance.objectNode();
                networkNumberNode.put("programmaticName", "NETWORKNUM");
                networkNumberNode.put("value", String.valueOf(networkNumber.asInt()));
                bacnetProperties.add(networkNumberNode);
            }
        }
        {
            JsonNode networkNodeNumber = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("bacnet")
                    .path("networkNodeNumber");
            if (!networkNodeNumber.isMissingNode() && !networkNodeNumber.isNull()) {
                ObjectNode networkNodeNumberNode = JsonNodeFactory.instance.objectNode();
                networkNodeNumberNode.put("programmaticName", "NODE");
                networkNodeNumberNode.put("value", String.valueOf(networkNodeNumber.asInt()));
                bacnetProperties.add(networkNodeNumberNode);
            }
        }

        return deviceNode;
    }

    /**
     * Sets MODBUS protocol, address, asset name and type, then parameter entries and the optional
     * port, timeout, slave id and byte order.
     */
    private JsonNode buildModbusProperties(JsonNode monitoredObject, ObjectNode deviceNode) {
        deviceNode.put("protocolProgrammaticName", "MODBUS");
        deviceNode.set("address", monitoredObject.path("agent").path("identification").path("address"));

        DomainService assetService = domainServiceFactory.get("assets");
        // The asset is looked up by objectId and must exist, since its "name" is read next.
        JsonNode assetNode = assetService.getById(monitoredObject.get("objectId").asText(), null);

        deviceNode.set("name", assetNode.get("name"));

        ObjectNode deviceTypeNode = deviceNode.putObject("deviceType");
        deviceTypePairs.forEach(mapping -> {
            JsonNode value = assetNode.path("product").path(mapping.getKey());
            if (!value.isMissingNode() && !value.isNull()) {
                deviceTypeNode.set(mapping.getValue(), value);
            }
        });

        JsonNode parameters = monitoredObject.path("parameters");
        ArrayNode modbusProperties = JsonNodeFactory.instance.arrayNode();
        deviceNode.set("properties", modbusProperties);
        // Each parameter must have a "definition"; a missing or null value falls back to
        // defaultValue, else the property value is null.
        for (JsonNode parameter : parameters) {
            String name = parameter.get("definition")
                    .asText(null);
            String value = parameter.path("value").asText(null);

            // fall back to the parameter's default value
            if (value == null) {
                value = parameter.path("defaultValue").asText(null);
            }

            ObjectNode propertyNode = JsonNodeFactory.instance.objectNode();
            propertyNode.put("programmaticName", name);
            propertyNode.put("value", value);
            modbusProperties.add(propertyNode);
        }

        {
            JsonNode port = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("communicationProperties")
                    .path("port");
            if (!port.isMissingNode() && !port.isNull()) {
                ObjectNode portNode = JsonNodeFactory.instance.objectNode();
                portNode.put("programmaticName", "PORT");
                portNode.put("value", String.valueOf(port.asInt()));
                modbusProperties.add(portNode);
            }
        }

        {
            JsonNode timeout = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("communicationProperties")
                    .path("timeout");
            if (!timeout.isMissingNode() && !timeout.isNull()) {
                ObjectNode timeoutNode = JsonNodeFactory.instance.objectNode();
                timeoutNode.put("programmaticName", "TIMEOUT");
                timeoutNode.put("value", String.valueOf(timeout.asInt()));
                modbusProperties.add(timeoutNode);
            }
        }

        {
            // The slave id is read from the modbus section and sent as an integer string.
            JsonNode slave = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("modbus")
                    .path("slaveId");
            if (!slave.isMissingNode() && !slave.isNull()) {
                ObjectNode slaveNode = JsonNodeFactory.instance.objectNode();
                slaveNode.put("programmaticName", "SLAVEID");
                slaveNode.put("value", String.valueOf(slave.asInt()));
                modbusProperties.add(slaveNode);
            }
        }

        {
            // Byte order is copied as text, so a value such as "ABCD" goes through unchanged.
            JsonNode byteOrder = monitoredObject.path("agent")
                    .path("protocolConfiguration")
                    .path("modbus")
                    .path("byteOrder");
            if (!byteOrder.isMissingNode() && !byteOrder.isNull()) {
                ObjectNode byteOrderNode = JsonNodeFactory.instance.objectNode();
                byteOrderNode.put("programmaticName", "BYTEORDER");
                byteOrderNode.put("value", byteOrder.asText());
                modbusProperties.add(byteOrderNode);
            }
        }

        // The device node is logged without its wrapper; maskCredentials detects that and masks
        // its properties directly.
        LOGGER.info("device: {}", maskCredentials(deviceNode).toString());

        return deviceNode;
    }

    /**
     * The value node keeps its JSON type, unlike the port entries, which are strings; a JSON-null
     * field is still added, with a null value.
     */
    private void addProperty(ArrayNode properties, JsonNode node, String pathName, String paramProgramaticName) {
        JsonNode jsonNode = node.path(pathName);
        if (!jsonNode.isMissingNode()) {
            ObjectNode objectNode = JsonUtil.createObjectNode();
            objectNode.put("programmaticName", paramProgramaticName);
            objectNode.set("value", jsonNode);
            properties.add(objectNode);
        }
    }

    /**
     * The engine record is fetched by id to get the address and port for the request; the checked
     * exceptions come from the helper's HTTP setup and are passed on to processPendingCreate.
     */
    protected void addDeviceToEngine(String engineId, JsonNode device) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        DomainService enginesService = domainServiceFactory.get("engines");
        JsonNode engine = enginesService.getById(engineId, null);

        Map<String, String> arguments = new HashMap<>();
        arguments.put("address", engine.path("identification").path("address").asText());
        // A missing or null engine port falls back to "4444".
        arguments.put("port", engine.path("communicationProperties").path("port").asText(IE_PORT_UNSECURE_DEFAULT));

        ieHandlerHelper.createRequestToIEEngine(engine, device, DEVICES_API_PATH, arguments);

    }

    /**
     * Builds the device's "datapoints" array and a "rules" array of collection rules, optional
     * threshold rules and at most one trailing status rule.
     */
    private void buildDatapointsCollectionRules(JsonNode component, ObjectNode deviceNode, boolean needIso) {
        JsonNode datapointStatusRule = null;

        JsonNode datapointCollectionRules = component.path("datapointCollectionRules");
        // A missing or non-array rules field rejects the whole conversion with BAD_REQUEST; an
        // empty array is accepted.
        if (!datapointCollectionRules.isArray()) {
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, AdapterErrors.INVALID_DATAPOINT_COLLECTION_RULES);
        }
        ArrayNode datapoints = JsonNodeFactory.instance.arrayNode();
        deviceNode.set("datapoints", datapoints);
        ArrayNode rules = JsonNodeFactory.instance.arrayNode();
        for (JsonNode datapointRule : datapointCollectionRules) {

            String name = datapointRule.get("datapointProgrammaticName").asText(null);
            ObjectNode datapointsNode = JsonNodeFactory.instance.objectNode();
            datapointsNode.put("programmaticName", name);

            JsonNode microBlockReference = datapointRule.path("microBlockReference");
            // Rules with a microBlockReference get their name, division and address from
            // normalizeFunctionBlocks and are never chosen as the status datapoint.
            if (!microBlockReference.isMissingNode()) {
                normalizeFunctionBlocks(datapointRule, datapointsNode, needIso);
            } else {
                JsonNode addressObject = datapointRule.path("datapoint").path("address");
                if (!addressObject.isMissingNode()) {
                    String address = needIso ? formatAddress(addressObject.asText()) : addressObject.asText();
                    datapointsNode.set("addressObject", new TextNode(address));
                }
                datapointsNode.put("division", "COLL");

                if (
                    datapointStatusRule == null &&
                    ValueCategory.TEXT != ValueCategory.fromCategory(datapointRule.path("valueCategory").asText())
                ) {
                    // use the first non-text datapoint as the status datapoint
                    datapointStatusRule = datapointRule;
                }
            }

            // Optional mappings are added after the address and division fields on the same
            // datapoint entry.
            EnginePayloadMapper.setOptionalDatapointMappings(datapointRule, datapointsNode);

            datapoints.add(datapointsNode);
            // The same rules array is attached on each pass, so with an empty rule list the device
            // has no "rules" key at all.
            deviceNode.set("rules", rules);
            ObjectNode collectionNode = JsonNodeFactory.instance.objectNode();
            ObjectNode collection = collectionNode.putObject("collection");
            // The collection id is the rule's datapointCorrelationId, the same value used as the
            // job alias in buildJobParamData.
            collection.set("id", datapointRule.path("datapointCorrelationId"));
            collection.put("datapointProgrammaticName", name);
            JsonNode aggregationInterval = datapointRule.path("monitoringProperties").path("reportingRate");
            collection.set("aggregationL2Interval", aggregationInterval);
            // Without a sampling rate the reporting rate is used as the interval.
            JsonNode interval = datapointRule.path("monitoringProperties").path("samplingRate");
            // Example: reportingRate 300 with no samplingRate gives interval 300 and
            // aggregationL2Interval 300.
            collection.set("interval", interval.isMissingNode() ? aggregationInterval : interval);

            rules.add(collectionNode);

            JsonNode datapointThresholds = datapointRule.path("datapointThresholds");
            if (!datapointRule.path("datapointThresholds")
                    .isMissingNode()) {
                // asBoolean(false) means a thresholds object without thresholdChecksEnabled adds
                // no threshold rule.
                boolean checkThreshold = datapointRule.path("datapointThresholds")
                        .path("thresholdChecksEnabled")
                        .asBoolean(false);
                if (checkThreshold) {
                    // The threshold rule is added right after its datapoint's collection rule.
                    rules.add(buildThresholdRules(datapointThresholds, name));
                }
            }
        }

        // Only one status rule is emitted, for the first direct non-text datapoint; if all are
        // text or function-block based, there is none.
        if (datapointStatusRule != null) {
            ObjectNode statusNode = JsonNodeFactory.instance.objectNode();
            ObjectNode status = statusNode.putObject("status");
            status.set("datapointProgrammaticName", datapointStatusRule.get("datapointProgrammaticName"));
            JsonNode statusInterval = datapointStatusRule.path("monitoringProperties")
                    .path("statusInterval");
            // A missing statusInterval falls back to the 30 shared by every device.
            status.set("interval", statusInterval.isMissingNode() ? DEFAULT_STATUS_INTERVAL_SECONDS : statusInterval);
            rules.add(statusNode);
        }
    }

    /**
     * Example: {"thresholdHighWarning": 80} gives {"threshold": {"datapointProgrammaticName":
     * name, "highWarning": {"value": 80}}}.
     */
    private ObjectNode buildThresholdRules(JsonNode datapointThresholds, String datapointProgrammaticName) {
        ObjectNode thresholdNode = JsonNodeFactory.instance.objectNode();
        ObjectNode threshold = thresholdNode.putObject("threshold");
        threshold.put("datapointProgrammaticName", datapointProgrammaticName);

        // with() creates the child object on first use; absent threshold keys add no level.
        thresholdPairs.forEach(pair -> {
            JsonNode value = datapointThresholds.path(pair.getKey());
            if (!value.isMissingNode()) {
                threshold.with(pair.getValue())
                        .set("value", value);
            }
        });

        return thresholdNode;
    }

    /**
     * Builds one "events" entry per event rule; a missing or non-array rule list is logged and
     * rejected with BAD_REQUEST.
     */
    private void buildEventsNode(JsonNode component, ObjectNode deviceNode) {
        JsonNode eventCollectionRules = component.path("eventCollectionRules");
        if (!eventCollectionRules.isArray()) {
            LOGGER.error("Invalid data: Event Rules are null or not an array {}.", eventCollectionRules);
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST, AdapterErrors.INVALID_EVENT_RULES);
        }
        ArrayNode events = JsonNodeFactory.instance.arrayNode();
        deviceNode.set("events", events);
        for (JsonNode eventRule : eventCollectionRules) {
            ObjectNode eventsNode = JsonNodeFactory.instance.objectNode();

            JsonNode ie = eventRule.path("ie");
            JsonNode trap = eventRule.path("trap");
            // An "ie" section takes precedence; the trap section is read only when "ie" is absent.
            if (!(ie.isMissingNode())) {
                JsonNode address = ie.path("address");
                if (!address.isMissingNode()) {
                    // Event addresses are always passed through formatAddress, whatever the
                    // protocol.
                    String addressObject = formatAddress(address.asText(null));
                    eventsNode.set("addressObject", new TextNode(addressObject));
                }
            } else if (!(trap.isMissingNode())) {
                JsonNode matchingConstraintSets = trap.path("matchingConstraintSets");
                if (!matchingConstraintSets.isMissingNode()) {
                    // Only the value of the first constraint in the first matching set is used as
                    // the event address.
                    String addressObject = matchingConstraintSets.get(0)
                            .path("constraints")
                            .get(0)
                            .get("value")
                            .asText(null);
                    addressObject = formatAddress(addressObject);
                    eventsNode.set("addressObject", new TextNode(addressObject));
                }
            }

            // The name is copied as a node; a rule without eventProgrammaticName gets a JSON null
            // name.
            eventsNode.set("programmaticName", eventRule.get("eventProgrammaticName"));
            events.add(eventsNode);
        }
    }

    /**
     * Flattens the micro block's parameter map into a list that the expression rewriters use to
     * look up datapoint names.
     */
    private void normalizeFunctionBlocks(JsonNode datapointCollectionRule, ObjectNode datapointsNode, boolean needIso) {

        ArrayNode parameters = JsonNodeFactory.instance.arrayNode();
        Iterator<Map.Entry<String, JsonNode>> fieldsIterator =
                datapointCollectionRule.path("microBlockReference")
                        .path("microBlock")
                        .path("parameters")
                        .fields();
        while (fieldsIterator.hasNext()) {
            ObjectNode normalizedNode = JsonNodeFactory.instance.objectNode();
            Map.Entry<String, JsonNode> entry = fieldsIterator.next();
            normalizedNode.put("parameter", entry.getKey());
            // asText on missing keys gives "", so a parameter without type, default or mapping
            // still gets an entry with empty strings.
            normalizedNode.put("parameterType", entry.getValue().path("parameterType").asText());
            normalizedNode.put("defaultValue", entry.getValue().path("defaultValue").asText());
            // The datapoint name for each parameter comes from parameterMappings under the same
            // key as the parameter.
            normalizedNode.put("datapointProgrammaticName", datapointCollectionRule.path("microBlockReference")
                    .path("parameterMappings")
                    .path(entry.getKey())
                    .path("datapointProgrammaticName")
                    .asText());
            parameters.add(normalizedNode);
        }

        JsonNode type = datapointCollectionRule.path("type");
        // The match is exact and case-sensitive; any other type, or none, is treated as a
        // device-to-normal conversion.
        if (!type.isMissingNode() && "Calculated".contentEquals(type.asText())) {
            calculateNewDatapoints(datapointCollectionRule, datapointsNode, parameters);
        } else {
            // Only non-calculated blocks take an address; calculated datapoints are computed and
            // get none.
            normalizeToDeviceToNormal(datapointCollectionRule, datapointsNode, parameters);
            JsonNode addressObject = datapointCollectionRule.path("datapoint")
                    .path("address");
            if (!addressObject.isMissingNode()) {
                String address = needIso ? formatAddress(addressObject.asText()) : addressObject.asText();
                datapointsNode.set("addressObject", new TextNode(address));
            }
        }
    }

    /**
     * Rewrites each "$(target)=formula" expression into a computed datapoint; with several
     * expressions each overwrites the same fields, so the last one wins.
     */
    private void calculateNewDatapoints(JsonNode datapointCollectionRule, ObjectNode datapointsNode, ArrayNode parameters) {
        JsonNode expressions =
                datapointCollectionRule.path("microBlockReference").path("microBlock").path("expressions");

        for (JsonNode expression : expressions) {
            String expressionCalc = expression.path("expression").asText();

            // Splits on every "=", so "$(out)=$(a)*2" gives left "$(out)" and right "$(a)*2";
            // surrounding spaces stay but do not affect the "$(" lookups.
            String[] expressionFields = StringUtils.splitByWholeSeparator(expressionCalc, "=");

            // The datapoint is renamed to the name mapped to the target parameter, replacing the
            // rule's own programmaticName.
            datapointsNode.put("programmaticName", findReference(StringUtils.substringBetween(expressionFields[0], "$(", ")"), parameters));
            datapointsNode.put("division", "COLL_COMP_ENG");
            datapointsNode.put("nature", "PARAMETRIC");

            ObjectNode computationNode = JsonNodeFactory.instance.objectNode();
            datapointsNode.set("computation", computationNode);

            String formula = expressionFields[1];
            // Every "$" becomes "VAL", so "$(a)*2+$(b)" becomes "VAL(a)*2+VAL(b)".
            formula = StringUtils.replace(formula, "$", "VAL");

            // nullToEmpty covers formulas with no VAL( references, where substringsBetween returns
            // null.
            String[] fields = ArrayUtils.nullToEmpty(StringUtils.substringsBetween(formula, "VAL(", ")"));
            for (int i = 0; i < fields.length; i++) {
                String reference = findReference(fields[i], parameters);
                // Example: with a mapped to temp and b to offset, "VAL(a)*2+VAL(b)" becomes
                // "VAL(temp)*2+VAL(offset)"; the parameter name is kept only when no parameter
                // matches, since a parameter without a mapping maps to "".
                formula = StringUtils.replace(formula, "VAL(" + fields[i] + ")",
                        "VAL(" + StringUtils.defaultString(reference, fields[i]) + ")");
            }

            computationNode.put("computationFormula", formula);
        }
    }

    /**
     * Turns an expression such as "$(raw) = $(raw) / 10" into deviceToNormal "VAL / 10" under the
     * rule's own datapoint name.
     */
    private void normalizeToDeviceToNormal(JsonNode datapointCollectionRule, ObjectNode datapointsNode, ArrayNode parameters) {
        JsonNode expressions =
                datapointCollectionRule.path("microBlockReference").path("microBlock").path("expressions");

        for (JsonNode expression : expressions) {
            String expressionCalc = expression.path("expression").asText();

            // The separator needs spaces on both sides; without " = " there is no second part to
            // read.
            String[] expressionFields = StringUtils.splitByWholeSeparator(expressionCalc, " = ");

            String name = datapointCollectionRule.get("datapointProgrammaticName").asText(null);
            datapointsNode.put("programmaticName", name);
            datapointsNode.put("division", "COLL");

            String[] fields = StringUtils.substringsBetween(expressionFields[1], "$(", ")");
            // Only the first referenced parameter is rewritten, though all of its occurrences are,
            // so "$(r) * $(r)" gives "VAL * VAL" while other $(...) references stay.
            String deviceToNormal = StringUtils.replace(expressionFields[1], "$(" + fields[0] + ")", "VAL");
            datapointsNode.put("deviceToNormal", deviceToNormal);
        }
    }

    /**
     * Linear scan returning the first match; null means no parameter has that key, and "" means it
     * has no mapping.
     */
    private String findReference(String value, ArrayNode parameters) {
        for (int i = 0; i < parameters.size(); i++) {
            if (parameters.get(i).path("parameter").asText().equals(value)) {
                return parameters.get(i).path("datapointProgrammaticName").asText();
            }
        }
        return null;
    }

    private String formatAddress(String address) {
        return address.replaceFirst("1", ISO).replace("|1", "|" + ISO);
    }

    /**
     * Turns any engine call failure into a TafMonitoringRuntimeException and always throws, so
     * callers never continue past it.
     */
    private void processException(Exception ex, String programmaticErrorCode) {
        LOGGER.debug(programmaticErrorCode + " - {}", ex);
        // Client HTTP errors also log the status text, code and response body returned by the
        // engine.
        if (ex instanceof HttpClientErrorException) {
            HttpClientErrorException hcException = (HttpClientErrorException) ex;
            LOGGER.error(
                    String.format(
                            "%s: http %s (%d) status returned from IE, response body is: %s",
                            hcException.getStatusText(),
                            hcException.getStatusCode(),
                            hcException.getRawStatusCode(),
                            hcException.getResponseBodyAsString()
                    )
            );
        }
        // A 408 reply or a RestTemplate I/O failure such as a refused connection is reported as
        // the engine not responding with REQUEST_TIMEOUT.
        if ((
            ex instanceof HttpClientErrorException &&
            ((HttpClientErrorException) ex).getStatusCode() == HttpStatus.REQUEST_TIMEOUT
        ) || ex instanceof ResourceAccessException) {
            throw new TafMonitoringRuntimeException(
                    HttpStatus.REQUEST_TIMEOUT,
                    TafMonitoringRuntimeException.MonitoringErrorCode.ENGINE_NOT_RESPONDING,
                    ex.getMessage(),
                    programmaticErrorCode
            );
        } else {
            // Every other failure, including non-HTTP exceptions, is reported as a generic FAILURE
            // with BAD_REQUEST.
            throw new TafMonitoringRuntimeException(
                    HttpStatus.BAD_REQUEST,
                    TafMonitoringRuntimeException.MonitoringErrorCode.FAILURE,
                    ex.getMessage(),
                    programmaticErrorCode
            );
        }
    }

    /**
     * Collects all text data points from the monitored object and attempts to emit the results to the added handler.
     *
     * @param monitoredObject the monitored object to collect the data from
     */
    protected void collectTextDatapoints(JsonNode monitoredObject) {
        // Only rules whose valueCategory maps to TEXT are sent; the other rules are polled by the
        // engine's collection rules.
        ArrayNode datapointsToCollect = JsonUtil.createArrayNode();
        String deviceId = StringUtils.defaultIfEmpty(monitoredObject.path("objectId").asText(), "");
        JsonNode baseComponent = JsonUtil.findMatch((ArrayNode) monitoredObject.path("components"), "componentIdentifier", "base", false);
        // With no base component the engine is not queried at all.
        if (baseComponent == null) {
            return;
        }

        for (JsonNode datapoint : baseComponent.path("datapointCollectionRules")) {
            // only text-valued datapoints are collected here
            if (ValueCategory.TEXT == ValueCategory.fromCategory(datapoint.path("valueCategory").asText())) {
                datapointsToCollect.add(datapoint);
            }
        }
        // The job is sent even when no text rule was found; its data array is then empty.
        ArrayNode payload = collectDataPoints(deviceId, monitoredObject, datapointsToCollect);
        // The added handler is called only when at least one value came back, with the values
        // wrapped as {"payload": [...]}.
        if (payload.size() > 0) {
            addedHandler.onEntryAdded(JsonUtil.createObjectNode().set("payload", payload));
        }
    }

    /**
     * Entries with fewer than two fields give a null node, which collectDataPoints drops.
     */
    private JsonNode convertToIEDatapointValue(String id, JsonNode datapoint) {
        if (datapoint == null || datapoint.size() < 2) {
            LOGGER.debug("Could not find text value for datapoint {}", datapoint);
            return JsonNodeFactory.instance.nullNode();
        }

        ObjectNode data = JsonUtil.createObjectNode();
        data.put("UMGID", id);
        // The timestamp is the time of conversion, not a time reported by the device.
        data.put("dataTimeStamp", System.currentTimeMillis());
        data.put("sampleCount", 1);
        // The returned alias is the datapointCorrelationId sent in the job, which links each value
        // back to its collection rule id.
        data.put("lookupOID", datapoint.path("alias").asText());
        data.put("dataStateId", 0);
        data.put("isCOV", 0);
        // The value is always sent as text under enumvalue, with a sample count of 1 and state and
        // change flags of 0.
        data.put("enumvalue", datapoint.path("value").asText());

        return data;
    }

    /**
     * This method provides the one-off data collection from a device (synchronously) to satisfy the use case of getting a single datapoint from a device.
     *
     * @param deviceId the id of the device associated with the datapoints to collect
     * @param monitoredObject the complete monitored object from which the datapoint mapping will be extracted
     * @param datapoints the datapoints to collect
     * @return a collection of datapoint data in IE format
     */
    private ArrayNode collectDataPoints(String deviceId, JsonNode monitoredObject, ArrayNode datapoints) {
        ArrayNode payload = JsonUtil.createArrayNode();
        // The job runs synchronously through the helper, and only the datapointValues part of its
        // reply is read.
        JsonNode datapointValues = ieHandlerHelper.getDataForDevice(buildJob(monitoredObject, datapoints)).path("datapointValues");

        // A reply without datapointValues yields an empty payload, so no handler call follows.
        if (datapointValues.isMissingNode()) {
            LOGGER.debug("Unexpected number of datapoint values returned for {}: {}", maskCredentials(monitoredObject), datapointValues);
        } else {
            for (JsonNode datapoint : datapointValues) {
                // Every value is tagged with the monitored object's objectId.
                JsonNode point = convertToIEDatapointValue(deviceId, datapoint);
                if (!point.isNull()) {
                    payload.add(point);
                }
            }
        }

        return payload;
    }

    /**
     * Package-private job builder: a synchronous, not-on-create run of the SNMP plugin's
     * performGetData command.
     */
    ObjectNode buildJob(JsonNode monitoredObject, ArrayNode datapoints) {
        ObjectNode getDatapointsJob = JsonUtil.createObjectNode();

        getDatapointsJob.set("runMode", TextNode.valueOf("sync"));
        getDatapointsJob.set("runOnCreate", BooleanNode.FALSE);
        getDatapointsJob.set("commandProgrammaticName", TextNode.valueOf("taf-plugin-snmp.performGetData"));
        getDatapointsJob.set("parameterData", buildJobParamData(monitoredObject, datapoints));

        // Masking finds the agent under parameterData and hides its community strings and v3
        // passwords.
        LOGGER.debug("Get datapoint collection job to be run: {}", maskCredentials(getDatapointsJob));

        return getDatapointsJob;
    }

    ObjectNode buildJobParamData(JsonNode monitoredObject, ArrayNode datapoints) {
        ObjectNode params = JsonUtil.createObjectNode();
        // The agent node is attached from the monitored object as it stands, so the job sees the
        // same protocol settings the device was built from.
        params.set("agent", monitoredObject.path("agent"));

        ArrayNode data = JsonUtil.createArrayNode();
        for (JsonNode datapoint : datapoints) {
            ObjectNode point = JsonUtil.createObjectNode();
            // Each datapoint is sent as alias plus raw address; formatAddress is not applied to
            // these addresses.
            point.put("alias", datapoint.path("datapointCorrelationId").asText());
            point.put("address", datapoint.path("datapoint").path("address").asText());
            data.add(point);
        }
        params.set("data", data);

        return params;
    }
}
