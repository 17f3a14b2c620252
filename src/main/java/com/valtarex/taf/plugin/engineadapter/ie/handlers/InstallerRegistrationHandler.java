/*
 * On plugin start, makes sure an intelligence engine record exists and runs its register action.
 * Under a distributed lock it reads the intelligentengines domain service and reuses the first
 * engine found, or creates one from the installer configuration's template. It then runs the
 * engine's register action synchronously with the engine id. Nodes that miss the lock, and any
 * path that yields no engine, return the plugin node untouched.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.generic.handlers.OnPluginStart;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.taf.plugin.engineadapter.ie.config.InstallerConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class InstallerRegistrationHandler implements OnPluginStart {

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    private DistributedLockService lockService;

    private static final Logger LOGGER = LoggerFactory.getLogger(InstallerRegistrationHandler.class);

    @Autowired
    @Qualifier("ieInstallerConfiguration")
    private InstallerConfiguration installerConfiguration;

    @Override
    public JsonNode onPluginStart(JsonNode plugin) {

        // Uses its own lock name, separate from IEStartupHandler's lock, so only initializations
        // of this kind exclude each other.
        boolean lockAcquired = lockService.tryLock("intelligent-engine-init", 10L, TimeUnit.MILLISECONDS);
        if (lockAcquired) {
            try {
                DomainService enginesService = domainServiceFactory.get("intelligentengines");

                JsonNode engine = findOrCreateDefaultEngine(enginesService);
                if (engine == null) {
                    LOGGER.error("Failed to create default engine.  Will not install the intelligence engine.");
                    // Returning here still runs the finally block, so the lock is released.
                    return plugin;
                }
                ObjectNode parameters = JsonNodeFactory.instance.objectNode();
                // engineId is the key RegisterEngineAction reads from its parameter object.
                parameters.set("syncExecution", BooleanNode.TRUE);
                parameters.put("engineId", engine.get("_id").asText());
                // Exceptions from the action are not caught here; they propagate after the lock is
                // released.
                enginesService.executeAction(engine.get("_id").asText(), "register", parameters);

            } finally {
                lockService.unlock("intelligent-engine-init");
            }
        } else {
            LOGGER.info("Could not acquire lock for IE default initialization.  Another node may be performing the required initialization.");
        }

        return plugin;
    }

    /**
     * Finds the engine already in the system (only one is supported) or creates it from the template.
     * If more than one exists in the system then only the first one is chosen.
     */
    private JsonNode findOrCreateDefaultEngine(DomainService enginesService) {
        // A null filter and a page of two are enough, since only whether any engine exists, and
        // which one comes first, matter.
        Page<JsonNode> page = enginesService.getPage(new PageRequest(0, 2), null);

        JsonNode engine = null;

        // if Engine already exists don't get from template
        if(page.getTotalElements() > 0) {
            engine = page.getContent().get(0);
        }

        // create new engine from template
        if (engine == null) {
            JsonNode installerTemplate = installerConfiguration.generateTemplate();
            // A null template means nothing is created and null is returned, which the caller
            // treats as a failure.
            if (installerTemplate == null) {
                LOGGER.warn("Installer template was not created.  Will not install the intelligence engine.");
            } else {
                engine = enginesService.create(installerTemplate);
            }
        } else {
            LOGGER.info("An intelligence engine is already registered with the environment.  Will not create an IE based on template.");
        }

        return engine;
    }
}
