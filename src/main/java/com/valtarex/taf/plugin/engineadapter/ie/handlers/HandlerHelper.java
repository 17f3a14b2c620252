/*
 * Provides shared HTTP and job utilities for engines. Request URLs take the form
 * {protocol}://{address}:{port} plus a resource path, with http or https chosen from
 * communicationProperties.secure. Each call gets a new RestTemplate, and secure engines get one
 * built on a trust-manager-backed request factory. Callers pass a mutable map holding address and
 * port, to which the request methods add protocol (and id for deletes) before template expansion.
 * The class also formats epoch timestamps, patches asset monitoring state, and runs datapoint
 * retrieval jobs.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.job.JobService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.mtp.core.trustmanager.service.ReloadableTrustManagerFactory;
import com.valtarex.taf.plugin.engineadapter.ie.service.IEClientHttpRequestFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class HandlerHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(HandlerHelper.class);
    private final DateTimeFormatter fmt = ISODateTimeFormat.dateTime().withZoneUTC();

    @Autowired
    private ReloadableTrustManagerFactory trustManagerFactory;

    @Autowired
    private JobService jobService;

    /**
     * Posts to the resource path without an id segment. The response is only logged; error
     * statuses reach the caller as RestTemplate exceptions.
     */
    public void createRequestToIEEngine(JsonNode engine, JsonNode data, String resourceUrl,
                                        Map<String, String> arguments) {

        String protocol = getCommunicationProtocol(engine);
        arguments.put("protocol", protocol);
        String url = "{protocol}://{address}:{port}" + resourceUrl;
        RestTemplate template = generateRestTemplate(engine);

        ResponseEntity<String> response = template.postForEntity(url, data, String.class, arguments);

        LOGGER.debug("Add Device Response {}", response);
    }

    /**
     * Overwrites any id already in the map with deviceId, because the URL ends in /{id}.
     */
    public void deleteRequestToIEEngine( JsonNode engine, String deviceId, String resourceUrl,
                                         Map<String, String> arguments) {

        String protocol = getCommunicationProtocol(engine);
        arguments.put("protocol", protocol);
        arguments.put("id", deviceId);
        String url = "{protocol}://{address}:{port}" + resourceUrl + "/{id}";
        RestTemplate restTemplate = generateRestTemplate(engine);
        restTemplate.delete(url, arguments);
    }

    /**
     * Returns true only for a client error with status 404; server errors and other exceptions
     * give false.
     */
    public boolean isHttpNotFoundError(Exception e) {
        boolean isNotFoundError = false;
        if(e instanceof HttpClientErrorException) {
            HttpClientErrorException httpClientErrorException = (HttpClientErrorException) e;
            if (HttpStatus.NOT_FOUND.equals(httpClientErrorException.getStatusCode())) {
                isNotFoundError = true;
            }
        }
        return isNotFoundError;
    }

    /**
     * Unlike the delete, this method does not set id, so the map must already contain id as well
     * as address and port.
     */
    public ResponseEntity<String> getForDevice(JsonNode engine, String resourceUrl, Map<String, String> arguments) {

        String protocol = getCommunicationProtocol(engine);
        arguments.put("protocol", protocol);

        String url = "{protocol}://{address}:{port}" + resourceUrl + "/{id}";

        RestTemplate template = generateRestTemplate(engine);
        ResponseEntity<String> response = template.getForEntity(url, String.class, arguments);

        LOGGER.debug("get request Response {}", response);
        return response;
    }

    private String getCommunicationProtocol(JsonNode engine){
        String protocol = "http";
        boolean secure = engine.path("communicationProperties").path("secure").asBoolean(false);
        if(secure) {
            protocol = "https";
        }

        return protocol;
    }

    /**
     * Parses the string as epoch milliseconds and prints ISO-8601 with milliseconds in UTC; for
     * example "0" gives 1970-01-01T00:00:00.000Z. Non-numeric input throws NumberFormatException.
     */
    public String convertToDateFormat(String timeStr) {
        return fmt.print(Long.parseLong(timeStr));
    }

    /**
     * Sends a partial update containing only monitoringConfiguration.monitoringState to the asset
     * with this id.
     */
    public JsonNode updateMonitoringState(DomainServiceFactory factory, String deviceId, String state) {
        DomainService assetService = factory.get("assets");

        ObjectNode patchAsset = JsonNodeFactory.instance.objectNode();
        ObjectNode monitoringConfig = patchAsset.putObject("monitoringConfiguration");
        monitoringConfig.put("monitoringState", state);

        return assetService.patchUpdate(deviceId, patchAsset);
    }

    RestTemplate generateRestTemplate(JsonNode engine){

        boolean secure = engine.path("communicationProperties").path("secure").asBoolean(false);
        String address = engine.path("identification").path("address").asText();

        if (secure) {
            return new RestTemplate(new IEClientHttpRequestFactory(trustManagerFactory, address));
        } else {
            return new RestTemplate();
        }
    }

    /**
     * Blocks with no timeout until the job finishes. Interruption, execution failure or
     * cancellation is logged and yields {"datapointValues": []}. A job that ends in state
     * Exception instead throws an internal-server-error carrying the first error's message.
     */
    public JsonNode getDataForDevice(ObjectNode getDataJob) {
        ObjectNode resultingNode = JsonNodeFactory.instance.objectNode();
        CompletableFuture<JsonNode> future = jobService.executeJobAsynchronously(getDataJob);
        JsonNode completedJob;
        try {
            completedJob = future.get();
        } catch(InterruptedException | ExecutionException | CancellationException e) {
            LOGGER.error("Request Interrupted", e);
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Completes a still-pending future with a CancellationException; for a
            // CompletableFuture, the true flag does not interrupt running work.
            if(!future.isDone()){
                future.cancel(true);
            }
            resultingNode.set("datapointValues", JsonNodeFactory.instance.arrayNode());
            return resultingNode;
        }
        if(completedJob.get("state").asText().equals("Exception")) {
            JsonNode errors = getErrorsFromJob(completedJob);
            String errorMessage = errors.get(0).get("message").asText("No Error Message");
            throw new MtpRuntimeException(null, HttpStatus.INTERNAL_SERVER_ERROR,
                    "taf-plugin-ieadapter.datapoint-retrieval-task-failed", errorMessage);
        }
        // The success path reads a single result: datapoints come from
        // results[0].outcome.returnedData.data and are passed through unchanged.
        JsonNode dataPointsFromJob = completedJob.get("results").get(0).get("outcome")
                                                    .get("returnedData").get("data");

        LOGGER.debug("Datapoints  retrieved: {}", dataPointsFromJob);
        resultingNode.set("datapointValues", dataPointsFromJob);
        return resultingNode;
    }

    JsonNode getErrorsFromJob(JsonNode completedJob){
        JsonNode jobResult = completedJob.get("results").get(0);
        return jobResult.get("outcome").get("errors");
    }
}
