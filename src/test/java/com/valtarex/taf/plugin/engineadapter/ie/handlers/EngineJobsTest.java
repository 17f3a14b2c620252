/*
 * Checks registration, unregistration and monitoring of engines, the work queue's adding and
 * deleting of devices, deleteDeviceAction, the installer engine created on start and HTTPS
 * registration, against IntelligentEngineStandIn. Each test starts the plug-in with its domain
 * data first. It then creates engines through the 'engines' collection or the input, and reads the
 * requests the server got through received. Failures show up in two ways: actions answer with a
 * 'Failed' status, while work-queue and validation errors throw.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.ie.IntelligentEngineStandIn;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.handlers.OnQueueEntryAdded;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.commons.monitoring.TafMonitoringRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Registration, unregistration, monitoring, the work queue's devices, device deletion and the installer's engine
 * against the Intelligent Engine stand-in, and their error paths.
 */
public class EngineJobsTest extends PluginTestSupport {

    /**
     * snmpVersion '2c' gives the protocol SNMPV2. engineId 'ie-1' matches engine("ie-1"), and
     * objectId 'ups-1' becomes the device id.
     */
    static final String UPS = "{_id: 'mo-ups-1', objectId: 'ups-1', engineId: 'ie-1', state: 'PendingCreate', "
            + "agent: {identification: {address: 'ups-1.local'}, protocolConfiguration: {protocolProgrammaticName: "
            + "'snmp', snmp: {snmpVersion: '2c', readCommunity: 'public'}, communicationProperties: {port: 161}}}, "
            + "components: [{componentIdentifier: 'base', eventCollectionRules: [], datapointCollectionRules: [{"
            + "datapointProgrammaticName: 'load', datapointCorrelationId: 'ups-1::base::load', datapoint: {address: "
            + "'1.3.6.1.2.1.33.1.4.4.1.5.1'}, monitoringProperties: {reportingRate: 60}}]}]}";
    /**
     * Gives the device its name, 'UPS 1'.
     */
    static final String UPS_ASSET = "{_id: 'ups-1', name: 'UPS 1'}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JsonNode action(String bean, String data) {
        return bean(bean, OnExecuteCustomAction.class).onExecuteCustomAction(json(data));
    }

    private String register(String engineId) {
        // Registration takes the engine id in parameter.engineId, while the other engine actions
        // read a top-level id.
        return action("registerEngineAction", "{parameter: {engineId: '" + engineId + "'}}").path("status").asText();
    }

    private String status(String bean, String engineId) {
        return action(bean, "{id: '" + engineId + "'}").path("status").asText();
    }

    private void queue(String monitoredObject) {
        bean("engineWorkHandler", OnQueueEntryAdded.class).onQueueEntryAdded(json("{payload: " + monitoredObject + "}"));
    }

    @Test
    public void registerEngineSendsTheRegistration() {
        start("{}");
        collection("engines").create(json(engine("ie-1")));

        assertEquals("Success", register("ie-1"));
        assertEquals("AlreadyRegistered", register("ie-1"));

        JsonNode registration = received("POST", "/api/v1/engines").get(0).path("body");
        assertEquals(json("{engineID: 'ie-1', engineName: 'Engine ie-1'}"), registration.path("engineData"));
        JsonNode platform = registration.path("platformData");
        // The callback addresses are built from the platform address, port 8080 and secure false,
        // as set in engine().
        assertEquals("http://127.0.0.1:8080/api/rest/v1/iedatapoints", platform.path("data_point_callback_url").asText());
        assertEquals("http://127.0.0.1:8080/api/rest/v1/ietextdatapoints",
                platform.path("text_data_point_callback_url").asText());
        assertEquals("http://127.0.0.1:8080/api/rest/v1/ieevents", platform.path("event_callback_url").asText());
        // An engine with secure false is registered with securityType 'none'.
        assertEquals(json("{securityType: 'none'}"), registration.path("securityData"));
    }

    @Test
    public void unregisterEngineDeletesItOnTheEngine() {
        start("{}");
        collection("engines").create(json(engine("ie-1")));
        register("ie-1");

        // After unregistration the server no longer knows the engine. A second unregistration
        // therefore gets 404 and answers 'Failed' with the status in its message.
        assertEquals("Success", status("unregisterEngineAction", "ie-1"));
        assertEquals(1, received("DELETE", "/api/v1/engines/ie-1").size());
        JsonNode again = action("unregisterEngineAction", "{id: 'ie-1'}");
        assertEquals("Failed", again.path("status").asText());
        assertTrue(again.path("statusMessage").asText().contains("404"));
    }

    @Test
    public void engineMonitorAsksTheEngine() {
        start("{}");
        collection("engines").create(json(engine("ie-1")));

        // Before registration the monitor answers 'NotRegistered' instead of 'Failed'. Two GETs
        // for the engine reach the server in all.
        assertEquals("NotRegistered", status("engineMonitorAction", "ie-1"));
        register("ie-1");
        assertEquals("Success", status("engineMonitorAction", "ie-1"));
        assertEquals(2, received("GET", "/api/v1/engines/ie-1").size());
    }

    @Test
    public void workQueueAddsAndDeletesTheDevice() {
        start("{domains: {engines: [" + engine("ie-1") + "], assets: [" + UPS_ASSET + "]}}");

        // The POSTed device takes its id from objectId, its protocol from snmpVersion and its name
        // from the asset.
        queue(UPS);
        JsonNode device = received("POST", "/api/v1/devices").get(0).path("body").path("device");
        assertEquals("ups-1", device.path("id").asText());
        assertEquals("SNMPV2", device.path("protocolProgrammaticName").asText());
        assertEquals("UPS 1", device.path("name").asText());

        queue("{objectId: 'ups-1', engineId: 'ie-1', state: 'PendingDelete'}");
        // the engine answers 404 now, which is only logged
        queue("{objectId: 'ups-1', engineId: 'ie-1', state: 'PendingDelete'}");
        // The second deletion's 404 does not throw, so both DELETE requests are counted.
        assertEquals(2, received("DELETE", "/api/v1/devices/ups-1").size());
    }

    @Test
    public void deleteDeviceRemovesTheDeviceEverywhere() {
        // The domain data holds one alarm for 'ups-1' and one for 'other', so the test can check
        // that only the device's own alarm is removed.
        start("{domains: {engines: [" + engine("ie-1") + "], assets: [" + UPS_ASSET + "], devices: [" + UPS_ASSET
                + "], alarms: [{resourceId: 'ups-1'}, {resourceId: 'other'}], monitoredobjects: [" + UPS + "]}}");
        // The device is queued first so that the engine holds it when it is deleted.
        queue(UPS);

        JsonNode answer = bean("deleteDeviceAction", DeleteDeviceAction.class)
                .onExecuteCollectionAction(json("{parameter: {deviceId: 'ups-1'}}"));

        assertEquals("Success", answer.path("status").asText());
        assertTrue(documents("devices").isEmpty());
        assertTrue(documents("monitoredobjects").isEmpty());
        assertEquals("other", documents("alarms").get(0).path("resourceId").asText());
        assertEquals(1, documents("alarms").size());
        assertEquals(1, received("DELETE", "/api/v1/devices/ups-1").size());
    }

    @Test
    public void installerEngineIsCreatedAndRegisteredOnStart() {
        // The installer engine points at the test server on localhost without SSL. Starting the
        // plug-in stores it and registers it, with no action call.
        start("{properties: {'taf-plugin-ieadapter.installer-engine-address': 'localhost', "
                + "'taf-plugin-ieadapter.installer-engine-port': " + engine.getPort() + ", "
                + "'taf-plugin-ieadapter.installer-engine-use-ssl': false, "
                + "'taf-plugin-ieadapter.installer-platform-address': '127.0.0.1', "
                + "'taf-plugin-ieadapter.installer-platform-use-ssl': false}}");

        List<JsonNode> engines = documents("intelligentengines");
        assertEquals(1, engines.size());
        assertEquals("Hostname", engines.get(0).path("identification").path("type").asText());
        JsonNode engineData = received("POST", "/api/v1/engines").get(0).path("body").path("engineData");
        // The registered engineID is the _id generated for the stored engine document.
        assertEquals(engines.get(0).path("_id"), engineData.path("engineID"));
        assertEquals("Intelligent Engine", engineData.path("engineName").asText());
    }

    @Test
    public void registrationOverHttpsSendsTheCertificate() throws Exception {
        // mtp.certificates.folder points here, and the certificate is exported as 'ie-cert' to
        // match the _id of the trustcertificates entry.
        File certificates = folder.newFolder("certificates");
        String keystore = new File(folder.getRoot(), "ie.p12").getPath();
        // The key pair's certificate names localhost in both CN and SAN, so it does not cover the
        // address 127.0.0.1.
        keytool("-genkeypair", "-alias", "ie", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "36500", "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "changeit");
        File certificate = new File(certificates, "ie-cert");
        // -rfc writes the certificate as PEM text, which is compared with securityData.ca below.
        keytool("-exportcert", "-rfc", "-alias", "ie", "-keystore", keystore, "-storepass", "changeit",
                "-file", certificate.getPath());
        // Port 0 takes a free port, and this server speaks TLS with the generated keystore.
        IntelligentEngineStandIn https = IntelligentEngineStandIn.start(0, keystore, "changeit");
        try {
            start("{properties: {'mtp.certificates.folder': '" + certificates.getPath() + "'}, "
                    + "domains: {trustcertificates: [{_id: 'ie-cert', name: 'ieengine.crt'}]}}");
            collection("engines").create(json("{_id: 'ie-s', name: 'Secure', identification: {address: 'localhost'}, "
                    + "communicationProperties: {port: " + https.getPort() + ", secure: true}, "
                    + "platformIdentification: {address: '127.0.0.1'}}"));

            assertEquals("Success", register("ie-s"));
            JsonNode securityData = https.getReceived().get(0).path("body").path("securityData");
            // A secure engine with a trusted certificate registers as '1-way', and its ca field
            // carries the certificate file's text.
            assertEquals("1-way", securityData.path("securityType").asText());
            assertEquals(new String(Files.readAllBytes(certificate.toPath())), securityData.path("ca").asText());

            // the same trusted certificate, issued for localhost, does not pass for 127.0.0.1
            collection("engines").create(json("{_id: 'ie-ip', name: 'By address', identification: {address: "
                    + "'127.0.0.1'}, communicationProperties: {port: " + https.getPort() + ", secure: true}, "
                    + "platformIdentification: {address: '127.0.0.1'}}"));
            assertEquals("Failed", register("ie-ip"));
            // The TLS check fails before any request is sent, so the server still holds only the
            // first registration.
            assertEquals(1, https.getReceived().size());
        } finally {
            // This second server is stopped here, because the superclass stops only its own
            // server.
            https.stop();
        }
    }

    /**
     * Runs the JDK's keytool from java.home and fails the test unless it exits with 0.
     */
    private static void keytool(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void unreachableEngineFails() {
        // The server is stopped before start, so every request from the plug-in fails to connect.
        engine.stop();
        start("{domains: {engines: [" + engine("ie-1") + "], assets: [" + UPS_ASSET + "], monitoredobjects: ["
                + UPS + "]}}");

        try {
            // The work queue throws with ENGINE_NOT_RESPONDING, while each action below answers
            // 'Failed' instead of throwing.
            queue(UPS);
            fail("the device was added to an engine that does not answer");
        } catch (TafMonitoringRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ENGINE_NOT_RESPONDING"));
        }
        assertEquals("Failed", register("ie-1"));
        assertEquals("Failed", status("engineMonitorAction", "ie-1"));
        assertEquals("Failed", status("unregisterEngineAction", "ie-1"));
        assertEquals("Failed", bean("deleteDeviceAction", DeleteDeviceAction.class)
                .onExecuteCollectionAction(json("{parameter: {deviceId: 'ups-1'}}")).path("status").asText());
    }

    @Test
    public void datapointRulesThatAreNotAnArrayAreRefused() {
        start("{domains: {engines: [" + engine("ie-1") + "], assets: [" + UPS_ASSET + "]}}");
        try {
            // The regex replaces the rules array and the closing brackets after it with an empty
            // object, keeping the JSON well formed.
            queue(UPS.replaceFirst("datapointCollectionRules: \\[.*\\]\\}\\]\\}", "datapointCollectionRules: {}}]}"));
            fail("datapoint rules that are not an array were accepted");
        } catch (MtpRuntimeException e) {
            assertEquals("400 taf-plugin-ieadapter.error.invalid.datapoint.collection.rules", e.getMessage());
        }
    }
}
