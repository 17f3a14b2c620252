/*
 * Holds string constants used as error identifiers by the adapter; the class only groups them.
 */
package com.valtarex.taf.plugin.engineadapter.ie.constants;

public class AdapterErrors {
	
	/**
	 * The private constructor prevents instantiation, since the class only holds static constants.
	 */
	private AdapterErrors() {
	}

	/**
	 * Values are dotted keys that mostly share one prefix.
	 */
	public static final String MISSING_IDENTIFICATION = "taf-plugin-ieadapter.error.missing.identification";
	public static final String UNABLE_TO_ADD_DEVICE = "taf-plugin-ieadapter.error.unable.to.add.device";
	public static final String UNABLE_TO_DELETE_DEVICE = "taf-plugin-ieadapter.error.unable.to.delete.device";
	public static final String UNABLE_TO_FIND_IE_QUEUE = "taf-plugin-ieadapter.error.unable.to.find.ie.queue";
	public static final String INVALID_DATAPOINT_COLLECTION_RULES = "taf-plugin-ieadapter.error.invalid.datapoint.collection.rules";
	public static final String INVALID_EVENT_RULES = "taf-plugin-ieadapter.error.invalid.event.rules";
	public static final String DEFAULT_ENGINE_NAME_EDIT_NOT_ALLOWED = "taf-plugin-ieadapter.cannot-change.default-engine-name";
	public static final String DEFAULT_CONFIGURATION_NAME_EDIT_NOT_ALLOWED = "taf-plugin-ieadapter.cannot-change.default-configuration-name";
	/**
	 * This key uses a different prefix from the others, so code that matches on the common prefix
	 * will not catch it.
	 */
	public static final String INVALID_DEVICE = "taf-device-plugin.error.unable.to.retrieve.device.info";

}
