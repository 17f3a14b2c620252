/*
 * Checks that engineHandler marks created and updated engines with the type 'intelligentEngine'
 * and refuses one without identification. It also checks that the startup handler stores the
 * collector's scheduled job with the cron expression from the properties.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valtarex.mtp.core.generic.handlers.OnPluginStart;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.Test;

/** The engine check, and the collection job on plug-in start. */
public class PluginStartTest extends PluginTestSupport {

    @Test
    public void engineHandlerTagsTheEngineWithItsType() {
        start("{}");
        EngineHandler handler = bean("engineHandler", EngineHandler.class);

        JsonNode created = handler.onBeforeCreate(json("{name: 'IE', identification: {address: 'localhost'}}"));
        JsonNode updated = handler.onBeforeUpdate(json("{name: 'IE', identification: {address: 'localhost'}}"));

        assertEquals("intelligentEngine", created.path("engineTypeProgrammaticName").asText());
        assertEquals("intelligentEngine", updated.path("engineTypeProgrammaticName").asText());
    }

    @Test
    public void engineWithoutIdentificationIsRefused() {
        start("{}");
        try {
            // An update with no identification is refused with a 400 error key.
            bean("engineHandler", EngineHandler.class).onBeforeUpdate(json("{name: 'IE'}"));
            fail("an engine without identification was accepted");
        } catch (MtpRuntimeException e) {
            assertEquals("400 taf-plugin-ieadapter.error.missing.identification", e.getMessage());
        }
    }

    @Test
    public void startReplacesTheCollectionJob() {
        // The cron expression given in the properties is expected back unchanged in the stored
        // job.
        start("{properties: {'taf-plugin-ieadapter.collection.cronExpression': '0 0/5 * * * ?'}}");
        bean("adapterPluginStartupHandler", OnPluginStart.class).onPluginStart(json("{}"));

        List<JsonNode> jobs = documents("scheduledjobs");
        // Exactly one scheduled job exists after the startup call, and it names the datapoint
        // collector command.
        assertEquals(1, jobs.size());
        assertEquals("taf-plugin-ieadapter.datapointCollector", jobs.get(0).path("commandProgrammaticName").asText());
        assertEquals("0 0/5 * * * ?", jobs.get(0).path("schedule").path("cronExpression").asText());
    }
}
