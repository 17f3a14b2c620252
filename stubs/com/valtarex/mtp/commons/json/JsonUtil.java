/* Stand-in for the MTP commons' JSON helpers. */
package com.valtarex.mtp.commons.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.lang3.StringUtils;

public final class JsonUtil {

    private JsonUtil() {
    }

    public static ObjectNode createObjectNode() {
        return JsonNodeFactory.instance.objectNode();
    }

    public static ArrayNode createArrayNode() {
        return JsonNodeFactory.instance.arrayNode();
    }

    /**
     * @return the first element of the array whose field has the value, else null
     */
    public static JsonNode findMatch(ArrayNode array, String field, String value, boolean ignoreCase) {
        for (JsonNode element : array) {
            String candidate = element.path(field).asText(null);
            if (ignoreCase ? StringUtils.equalsIgnoreCase(candidate, value) : StringUtils.equals(candidate, value)) {
                return element;
            }
        }
        return null;
    }
}
