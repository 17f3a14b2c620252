/* Stand-in for the TAF monitoring commons' adapter start handler. */
package com.valtarex.taf.commons.monitoring;

import com.valtarex.mtp.core.generic.handlers.OnPluginStart;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterPluginStartup implements OnPluginStart {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdapterPluginStartup.class);

    private final String identifier;

    public AdapterPluginStartup(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public JsonNode onPluginStart(JsonNode plugin) {
        LOGGER.info("Adapter {} started", identifier);
        return plugin;
    }
}
