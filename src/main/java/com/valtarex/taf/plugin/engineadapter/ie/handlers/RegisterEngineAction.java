/*
 * Custom action that registers a stored engine with the engine's own REST API. It loads the engine
 * record by the engineId parameter and works out the platform address, port and protocol the
 * engine should call back on. From these it builds a registration document holding engine data,
 * three callback URLs and security data. HandlerHelper sends that document to /api/v1/engines at
 * the engine's address and port. The outcome is reported in the returned node's status field as
 * Success, AlreadyRegistered or Failed, with a statusMessage on the non-success paths.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.certmanager.CertManagerService;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCustomAction;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class RegisterEngineAction implements OnExecuteCustomAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterEngineAction.class);

    private static final String ENGINE_REGISTRATION_ERROR = "Unable to register engine.";

    /**
     * Defaults used when the engine record lacks the matching field; localhost also triggers
     * substitution of this host's IP address.
     */
    private static final String DEFAULT_PLATFORM_ADDRESS = "localhost";
    private static final String DEFAULT_PLATFORM_SSL_PORT = "8443";
    private static final String DEFAULT_ENGINE_PORT_NO_SSL = "4444";

    /**
     * MessageFormat pattern filled in as protocol, address, port and resource name.
     */
    private static final String CALLBACK_URL_TEMPLATE = "{0}://{1}:{2}/api/rest/v1/{3}";
    private static final String DATAPOINTS = "iedatapoints";
    private static final String TEXTDATAPOINTS = "ietextdatapoints";
    private static final String EVENTS = "ieevents";

    private static final String ENGINE_API_URL = "/api/v1/engines";

    private static final String ENGINE_BIG_ID = "engineID";

    private static final String HTTP = "http";
    private static final String HTTPS = "https";

    private static final String TAF_PLATFORM="TAF";
    private static final String NO_SECURITY="none";
    private static final String ONE_WAY_COMM="1-way";

    /**
     * Query matching the trust certificate whose name is ieengine.crt.
     */
    private static final String IE_CERT_QUERY="{name: 'ieengine.crt'}";

    @Autowired
    DomainServiceFactory factory;

    @Autowired
    private CertManagerService certManager;

    @Autowired
    private HandlerHelper ieHandlerHelper;

    @Override
    public ObjectNode onExecuteCustomAction(JsonNode dataIn) {
        LOGGER.debug("Registration action data {}", dataIn);

        // path() tolerates a missing parameter object; the engineId key matches what
        // InstallerRegistrationHandler passes to its register action.
        String engineId = dataIn.path("parameter").path("engineId").asText();
        DomainService enginesService = factory.get("engines");

        JsonNode engine = enginesService.getById(engineId, null);

        ObjectNode actionResponse = JsonNodeFactory.instance.objectNode();
        // Starts as Success and is overwritten only by the failure branches below.
        actionResponse.put("status", "Success");

        // populate the address of the platform
        String platformAddress=engine.path("platformIdentification").path("address").asText(DEFAULT_PLATFORM_ADDRESS);
        // asText with a default returns the default when the field is missing, since path yields a
        // missing node rather than null.
        String platformPort=engine.path("platformCommunicationProperties").path("port").asText(DEFAULT_PLATFORM_SSL_PORT);

        // set protocol to HTTP if platform communication props is not secured
        String platformProtocol=HTTPS;
        // A missing secure flag counts as true, so HTTPS is chosen unless the record explicitly
        // says false.
        if (!engine.path("platformCommunicationProperties").path("secure").asBoolean(true)) {
            platformProtocol=HTTP;
        }

        // The comparison ignores case, so LOCALHOST is replaced too; a record with no platform
        // address also lands here through the default.
        if (StringUtils.equalsIgnoreCase(platformAddress, DEFAULT_PLATFORM_ADDRESS)) {
            // if the platform address is not set then we assume that it is listening on all interfaces
            // that are available on the same machine.  This code allows any interface to be used for now

            try {
                InetAddress addr = InetAddress.getLocalHost();

                // use the IP address rather than the host name for the callback
                platformAddress = addr.getHostAddress();

            } catch (UnknownHostException e) {
                LOGGER.debug(ENGINE_REGISTRATION_ERROR, e);

                // If the local host cannot be resolved, the action fails before any request is
                // sent to the engine.
                actionResponse.put("status", "Failed");
                actionResponse.put("statusMessage", "Unable to determine host address: " + e.getMessage());
                return actionResponse;
            }
        }

        // prepare engine data after the platform address data is populated
        ObjectNode engineRegistration = createEngineRegistrationData(engine, enginesService.getIdProperty(), platformAddress, platformPort, platformProtocol);

        // The registration data is built before this try, so an error while building it, such as
        // in the certificate lookup, propagates instead of becoming a Failed status.
        try {

            Map<String, String> arguments = new HashMap<>();
            arguments.put("address", engine.path("identification").path("address").asText());
            // The engine's own port defaults to 4444 when its communication properties give none;
            // the engine address has no default.
            arguments.put("port", engine.path("communicationProperties").path("port").asText(DEFAULT_ENGINE_PORT_NO_SSL));

            ieHandlerHelper.createRequestToIEEngine(engine, engineRegistration, ENGINE_API_URL, arguments);

        } catch (HttpClientErrorException e) {

            LOGGER.debug(ENGINE_REGISTRATION_ERROR, e);

            // A 403 from the engine is taken to mean it is already registered; any other client
            // error status becomes Failed with the code in the message.
            if (e.getStatusCode() == HttpStatus.FORBIDDEN) {

                actionResponse.put("status", "AlreadyRegistered");
                actionResponse.put("statusMessage", "Unable to register. Engine already registered.");

            } else {

                actionResponse.put("status", "Failed");
                actionResponse.put("statusMessage",
                        "Unable to register. Encountered problem registering engine. HTTP Status Code: "
                                + e.getStatusCode());
            }

        } catch (Exception e) {

            // Any other exception is reported as Failed with its message rather than thrown.
            LOGGER.debug(ENGINE_REGISTRATION_ERROR, e);

            actionResponse.put("status", "Failed");
            actionResponse.put("statusMessage",
                    "Unable to register. Encountered problem registering engine. Exception Message: " + e.getMessage());

        }

        return actionResponse;
    }


    /**
     * Creates the engine registration data.
     * 
     * 
     * @param engine -- The engine.
     * @param idProperty -- The id property.
     * @param platformAddress -- The platform address used in the callback URLs.
     * @param platformPort -- The platform port used in the callback URLs.
     * @param platformProtocol -- The platform protocol, http or https.
     * @return the registration data
     */
    private ObjectNode createEngineRegistrationData(JsonNode engine, String idProperty, String platformAddress, String platformPort, String platformProtocol) {

        ObjectNode engineRegistration = JsonNodeFactory.instance.objectNode();
        
        ObjectNode engineData = JsonNodeFactory.instance.objectNode();
        // The engine id is copied from whatever field the engines service names as its id
        // property.
        engineData.set(ENGINE_BIG_ID, engine.get(idProperty));
        engineData.set("engineName", engine.get("name"));

        engineRegistration.set("engineData", engineData);

        String datapointURL = MessageFormat.format(CALLBACK_URL_TEMPLATE, platformProtocol,
                platformAddress, platformPort, DATAPOINTS);

        String textDatapointURL = MessageFormat.format(CALLBACK_URL_TEMPLATE, platformProtocol,
                platformAddress, platformPort, TEXTDATAPOINTS);

        String eventURL = MessageFormat.format(CALLBACK_URL_TEMPLATE, platformProtocol,
                platformAddress, platformPort, EVENTS);


        ObjectNode platformData = JsonNodeFactory.instance.objectNode();
        platformData.put("platformAddress", platformAddress);
        platformData.put("port", platformPort);
        // the platform type is hardcoded to TAF
        platformData.put("type", TAF_PLATFORM);
        
        platformData.put("data_point_callback_url", datapointURL);
        platformData.put("text_data_point_callback_url", textDatapointURL);
        platformData.put("event_callback_url", eventURL);
        engineRegistration.set("platformData", platformData);

        ObjectNode securityData = JsonNodeFactory.instance.objectNode();
        // Any protocol other than http, which here means https, gets 1-way security with the
        // engine certificate as ca.
        if (HTTP.equalsIgnoreCase(platformProtocol)) {
            securityData.put("securityType", NO_SECURITY);
        } else {
            securityData.put("securityType", ONE_WAY_COMM);
            // Add certificate data
            securityData.put("ca", retrieveIEEngineCertificate());
        }

        engineRegistration
                .set("securityData", securityData);

        return engineRegistration;
    }


    /**
     * Retrieves the IE Engine certificate
     * 
     * @return the certificate
     */
    private String retrieveIEEngineCertificate() {
        DomainService trustCertificatesService = factory.get("trustcertificates");

        Filter filter = new Filter();
        filter.setQuery(IE_CERT_QUERY);

        // Only the first matching certificate is used.
        Page<JsonNode> page = trustCertificatesService.getPage(new PageRequest(0, 1), filter);
        // An empty result is logged and yields null rather than failing the registration.
        if (!page.hasContent()) {
            LOGGER.info("RegisterEngineAction retrieveIEEngineCertificate: No certificate found: ieengine");
            return null;
        }
        JsonNode cert = page.iterator().next();
        String certId = cert.get(trustCertificatesService.getIdProperty()).asText();
        byte[] in =  certManager.getFile(certId);
        // The certificate file bytes are decoded with the JVM's default charset.
        return new String(in);
    }
}
