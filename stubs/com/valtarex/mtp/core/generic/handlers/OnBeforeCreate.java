/* Stand-in for the MTP platform's handler interface, which the platform (the host) provides. */
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnBeforeCreate {

    JsonNode onBeforeCreate(JsonNode dataIn);
}
