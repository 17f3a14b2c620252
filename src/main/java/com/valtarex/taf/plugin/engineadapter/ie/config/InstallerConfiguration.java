/*
 * Builds an engine JSON template from installer-supplied Spring properties. The @Value fields are
 * filled only because a Spring configuration creates this class as a bean. generateTemplate loads
 * a default JSON resource from the classpath and overwrites address, port and secure flags for
 * both the engine and the platform sections. setAddressType then tags each address as IPv4, IPv6
 * or Hostname. A null result means no template should be used.
 */
package com.valtarex.taf.plugin.engineadapter.ie.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.github.fge.jackson.JsonLoader;

import java.net.URL;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Container for installer-provided configuration.  Takes the provided properties and uses them to generate
 * a template for the engine.
 */
public class InstallerConfiguration {

    /**
     * The null default means that when this property is absent generateTemplate returns null
     * rather than a partial template; the same holds for platformAddress.
     */
    @Value("${taf-plugin-ieadapter.installer-engine-address:#{null}}")
    private String installerEngineAddress;

    @Value("${taf-plugin-ieadapter.installer-engine-port:4440}")
    private int installerEnginePort;

    @Value("${taf-plugin-ieadapter.installer-engine-use-ssl:true}")
    private boolean installerEngineUseSSL;

    @Value("${taf-plugin-ieadapter.installer-platform-address:#{null}}")
    private String platformAddress;

    @Value("${taf-plugin-ieadapter.installer-platform-port:8443}")
    private int platformPort;

    @Value("${taf-plugin-ieadapter.installer-platform-use-ssl:true}")
    private boolean platformUseSSL;

    private static final String IPV4_TAG = "IPv4";
    private static final String IPV6_TAG = "IPv6";
    private static final String HOST_TAG = "Hostname";
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallerConfiguration.class);

    /**
     * Generate a template bearing provided parameters.
     * @return The IE template bearing provided parameters.
     */
    public JsonNode generateTemplate() {
        // Both addresses are required; the ports and SSL flags always have defaults, so only these
        // two can stop generation.
        if (installerEngineAddress == null || platformAddress == null) {
            LOGGER.warn("Installer provided configuration is missing specified target addresses.  Will not generate a template.");
            return null;
        }
        ObjectNode template;
        try {
            // Any exception while locating or parsing the resource is logged and yields null; this
            // includes a ClassCastException when the root is not a JSON object.
            URL url = this.getClass().getClassLoader().getResource("initialization/ie-default.json");
            template = (ObjectNode)JsonLoader.fromURL(url);
        }
        catch (Exception e) {
            LOGGER.warn("Could not find provided template file or load it.  Will not create engine template.", e);
            return null;
        }
        // ObjectNode.with returns the existing child object or creates an empty one, so a default
        // file lacking a section still gets it.
        template.with( "identification" ).set( "address", new TextNode(installerEngineAddress));
        template.with( "communicationProperties" ).set( "port", new IntNode(installerEnginePort) );
        template.with( "communicationProperties" ).set( "secure", BooleanNode.valueOf( installerEngineUseSSL) );

        // The type is derived from the configured string, not from the resource, so any type in
        // the default file is replaced.
        setAddressType(template.with("identification"), installerEngineAddress);

        template.with( "platformIdentification" ).set( "address", new TextNode(platformAddress) );
        template.with( "platformCommunicationProperties" ).set( "port", new IntNode(platformPort) );
        template.with( "platformCommunicationProperties" ).set( "secure", BooleanNode.valueOf( platformUseSSL) );

        setAddressType(template.with("platformIdentification"), platformAddress);

        return template;
    }

    private void setAddressType(ObjectNode identification, String address) {
        InetAddressValidator addressValidator = new InetAddressValidator();
        if (addressValidator.isValidInet4Address(address)) {
            identification.set("type", new TextNode(IPV4_TAG));
        }
        else if (addressValidator.isValidInet6Address(address)) {
            identification.set("type", new TextNode(IPV6_TAG));
        }
        else {
            identification.set("type", new TextNode(HOST_TAG));
        }
    }
}
