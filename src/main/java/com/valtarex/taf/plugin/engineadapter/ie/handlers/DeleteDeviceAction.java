/*
 * Removes a device and the records that depend on it; the request identifies the device by
 * parameter.deviceId. It deletes the device, then the alarms whose resourceId equals that id. If a
 * monitored object with that objectId exists, it deletes that record and then runs the engine work
 * handler's pending-delete cleanup on the copy read before deletion. Any exception changes the
 * reply from Success to Failed with a message, and steps that already ran are not undone.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCollectionAction;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;

public class DeleteDeviceAction implements OnExecuteCollectionAction {

    private static final String ALARMS_SERVICE = "alarms";
    private static final String RESOURCE_ID_TAG = "resourceId";

    @Autowired
    DomainServiceFactory factory;

    @Autowired
    private EngineWorkHandler engineWorkHandler;

    @Override
    public ObjectNode onExecuteCollectionAction(JsonNode dataIn) {

        ObjectNode actionResponse = JsonUtil.createObjectNode();
        actionResponse.put("status","Success");

        JsonNode parameterNode = dataIn.path("parameter");
        String deviceId = parameterNode.path("deviceId").asText();

        try {
            // delete the device
            factory.get("devices").delete(deviceId);

            // delete the alarms for the device
            deleteByProperty(ALARMS_SERVICE, RESOURCE_ID_TAG, deviceId);

            // The record is read before it is deleted so the cleanup below still gets the
            // monitored object's content after the stored record is gone.
            JsonNode monitoredObject = getByProperty("monitoredobjects", "objectId", deviceId);
            if (monitoredObject != null) {
                // delete the monitoredobjects record
                deleteByProperty("monitoredobjects", "objectId", deviceId);

                // clean up records related to the pending delete.
                engineWorkHandler.processPendingDelete(monitoredObject);
            }
        } catch (Exception e) {
            actionResponse.put("status","Failed");
            actionResponse.put("statusMessage",
                    "Unable to delete the specific device " + deviceId + ": " + e.getLocalizedMessage());
        }

        return actionResponse;
    }

    /**
     * Returns only the first entry of the page, or null when nothing matches. It uses the same
     * equality filter as deleteByProperty, so the record found here is one that the matching
     * delete also targets.
     */
    private JsonNode getByProperty(String serviceName, String property, String value) {
        Filter filter = Filter.create(Criteria.where(property).is(value).getCriteriaObject().toString());
        Page<JsonNode> pages = factory.get(serviceName).getPage(null, filter);
        if (pages.hasContent()) {
            return pages.getContent().get(0);
        }
        return null;
    }

    private void deleteByProperty(String serviceName, String property, String value) {
        Filter filter = Filter.create(Criteria.where(property).is(value).getCriteriaObject().toString());
        factory.get(serviceName).delete(filter);
    }

}
