/*
 * Copies optional fields from a datapoint collection rule into an engine datapoint node, renaming
 * each field and translating its value. The static table pairs a source field name, a target field
 * name and a conversion function. setOptionalDatapointMappings walks the table in insertion order
 * and writes only the fields present in the rule. The private enums provide the value
 * translations, each with a fixed fallback for unknown input.
 */
package com.valtarex.taf.plugin.engineadapter.ie.constants;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

/**
 * Contains functions for mapping fields in the taf data point collector payload to their corresponding
 * id in the IE configuration.
 */
public class EnginePayloadMapper {

    /**
     * Each triple is (rule field, datapoint field, value converter). The list is filled once in
     * the static block and is never changed afterwards.
     */
    private static final List<Triple<String, String, Function<String, String>>> datapointMappingPairs;
    static {
        datapointMappingPairs = new ArrayList<>(4);
        datapointMappingPairs.add(
                new ImmutableTriple<>("valueCategory", "nature", ValueCategory::convertCategory)
        );
        datapointMappingPairs.add(
                new ImmutableTriple<>("valueTypeInAsset", "valueTypeInDevice", ValueType::convertValueType)
        );
        datapointMappingPairs.add(
                new ImmutableTriple<>("access", "access", AccessType::convertAccess)
        );
        // The identity function keeps the same shape for all four entries, so the loop needs no
        // special case.
        datapointMappingPairs.add(
                new ImmutableTriple<>("deviceToNormal", "deviceToNormal",
                        providedValue -> providedValue) // normal to normal, no translation
        );
    }

    /**
     * Only fields present in datapointRule are written. Existing values in datapointNode under the
     * same target names are overwritten, and all other fields are left untouched.
     */
    public static void setOptionalDatapointMappings(JsonNode datapointRule, ObjectNode datapointNode) {
        datapointMappingPairs.forEach(mapping -> {
            // path returns a missing node for an absent field, and asText(null) turns that into
            // null, so absent fields are skipped rather than written as empty strings.
            String providedValue = datapointRule.path(mapping.getLeft()).asText(null);
            if (providedValue != null) {
                datapointNode.put(mapping.getMiddle(), mapping.getRight().apply(providedValue));
            }
        });
    }

    /**
     * Translates an incoming value-type name to the engine's constant. For example, "float"
     * becomes DATA_POINT_VALUE_TYPE_FLOAT.
     */
    private enum ValueType {
        UNSIGNED_LONG("UnsignedLong", "DATA_POINT_VALUE_TYPE_ULONG"),
        STRING("String", "DATA_POINT_VALUE_TYPE_STRING"),
        TIME_SINCE_UNIX_EPOCH("TimeFromJanFirst1970", "DATA_POINT_VALUE_TYPE_TIME_FROM_JAN1_70_00_00_00"),
        FLOAT("Float", "DATA_POINT_VALUE_TYPE_FLOAT"),
        INTEGER("Integer", "DATA_POINT_VALUE_TYPE_INTEGER");

        private String fromCategory;
        private String toCategory;
        ValueType(String fromCategory, String toCategory) {
            this.fromCategory = fromCategory;
            this.toCategory = toCategory;
        }

        private static String convertValueType(String providedValue) {
            for (ValueType valueType : ValueType.values()) {
                // StringUtils.equalsIgnoreCase makes the match case-insensitive and null-tolerant.
                if (StringUtils.equalsIgnoreCase(valueType.fromCategory, providedValue)) {
                    return valueType.toCategory;
                }
            }
            // Any unrecognised type falls back to the INTEGER constant; "Double", for example,
            // yields DATA_POINT_VALUE_TYPE_INTEGER.
            return INTEGER.toCategory;
        }
    }

    private enum AccessType {
        READ_ONLY("Read", "RO"),
        WRITE_ONLY("Write", "WO"),
        READ_WRITE("ReadWrite", "RW");

        private String fromCategory;
        private String toCategory;
        AccessType(String fromCategory, String toCategory) {
            this.fromCategory = fromCategory;
            this.toCategory = toCategory;
        }

        /**
         * The match is case-insensitive, so "read" gives "RO", and any unknown text such as "none"
         * gives "RW".
         */
        private static String convertAccess(String providedAccess) {
            for (AccessType accessType : AccessType.values()) {
                if (StringUtils.equalsIgnoreCase(accessType.fromCategory, providedAccess)) {
                    return accessType.toCategory;
                }
            }
            // default fall back
            return READ_WRITE.toCategory;
        }
    }
}
