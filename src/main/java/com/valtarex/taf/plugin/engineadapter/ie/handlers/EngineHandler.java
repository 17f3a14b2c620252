/*
 * Checks engine records before create and update, then stamps each one with the fixed type
 * intelligentEngine, overwriting any value the caller sent. Both hooks run the same check first,
 * so a record without an identification field is rejected with a bad-request error before anything
 * is changed.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.generic.handlers.OnBeforeCreate;
import com.valtarex.mtp.core.generic.handlers.OnBeforeUpdate;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.plugin.engineadapter.ie.constants.AdapterErrors;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class EngineHandler implements OnBeforeCreate, OnBeforeUpdate {
    private static final Logger LOGGER = LoggerFactory.getLogger(EngineHandler.class);

    public JsonNode onBeforeCreate(JsonNode dataIn) {
        checkProperties(dataIn);
        // tag the engine with its type
        ((ObjectNode)dataIn).set("engineTypeProgrammaticName", new TextNode("intelligentEngine"));
        return dataIn;
    }

    public JsonNode onBeforeUpdate(JsonNode dataIn) {
        checkProperties(dataIn);
        // tag the engine with its type
        ((ObjectNode)dataIn).set("engineTypeProgrammaticName", new TextNode("intelligentEngine"));
        return dataIn;
    }

    /**
     * Only presence is checked. get returns null for an absent field or a non-object input, while
     * an explicit JSON null passes. Because only object nodes can pass, the later casts to
     * ObjectNode cannot fail.
     */
    protected void checkProperties(JsonNode dataIn) {
        JsonNode identification = dataIn.get("identification");
        if(identification == null) {
            LOGGER.debug("Missing Identification Properties");
            throw new MtpRuntimeException(null, HttpStatus.BAD_REQUEST,
                    AdapterErrors.MISSING_IDENTIFICATION);
        }
    }
}
