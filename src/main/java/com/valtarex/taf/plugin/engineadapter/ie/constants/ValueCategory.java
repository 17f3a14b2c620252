/*
 * Maps a datapoint's value category name to the nature name used in the IE configuration. Names
 * match case-insensitively, and any unknown or null name falls back to NUMERIC.
 */
package com.valtarex.taf.plugin.engineadapter.ie.constants;

import org.apache.commons.lang3.StringUtils;

/**
 * The value category of a taf datapoint and its corresponding nature in the IE configuration.
 */
public enum ValueCategory {
    NUMERIC("Numeric", "PARAMETRIC"),
    ENUMERATED("Enumerated", "ENUMERATED"),
    TEXT("Text", "TEXT");

    private String fromCategory;
    private String toCategory;
    ValueCategory(String fromCategory, String toCategory) {
        this.fromCategory = fromCategory;
        this.toCategory = toCategory;
    }

    public static ValueCategory fromCategory(String providedCategory) {
        for (ValueCategory valueCategory : ValueCategory.values()) {
            if (StringUtils.equalsIgnoreCase(valueCategory.fromCategory, providedCategory)) {
                return valueCategory;
            }
        }
        // default fall back
        return NUMERIC;
    }

    /**
     * 'text' gives 'TEXT' and 'Enumerated' gives 'ENUMERATED'. An unknown name such as 'Boolean'
     * gives 'PARAMETRIC' through the NUMERIC fallback.
     */
    public static String convertCategory(String providedCategory) {
        return fromCategory(providedCategory).toCategory;
    }
}
