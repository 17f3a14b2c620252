/*
 * Extends the adapter plugin startup so that, after the inherited start logic runs, the scheduled
 * job running the taf-plugin-ieadapter.datapointCollector command is recreated. Under a
 * distributed lock it queries the scheduledjobs domain service for jobs with that command and
 * deletes those found. It then creates a new job from a classpath JSON template, with the
 * configured cron expression and a UTC start time of now. A node that misses the lock skips this
 * step and only logs a warning.
 */
package com.valtarex.taf.plugin.engineadapter.ie.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.mtp.core.lock.DistributedLockService;
import com.valtarex.mtp.core.model.exception.MtpRuntimeException;
import com.valtarex.taf.commons.monitoring.AdapterPluginStartup;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class IEStartupHandler extends AdapterPluginStartup {

    /**
     * The default applies only when the property is absent; a blank value keeps the template's own
     * cron expression.
     */
    @Value("${taf-plugin-ieadapter.collection.cronExpression:0 0 0/6 * * ?}")
    private String cronExpression;

    @Autowired
    private DomainServiceFactory domainServiceFactory;

    @Autowired
    private DistributedLockService lockService;

    private final static Logger LOGGER = LoggerFactory.getLogger(IEStartupHandler.class);
    private static final String IE_ADAPTER_LOCK = "ie-adapter-lock";

    public IEStartupHandler(String identifier) {
        super(identifier);
    }

    @Override
    public JsonNode onPluginStart(JsonNode plugin) {

        // The inherited startup runs first and its result is returned unchanged; job setup is only
        // a side effect.
        JsonNode result = super.onPluginStart(plugin);

        addTextDatapointCollectionJob();

        return result;
    }

    /**
     * Replaces any existing scheduled job that collects the text datapoints with a newly created one.
     */
    private void addTextDatapointCollectionJob() {
        // A single 10 millisecond attempt is made; a node that does not get the lock skips job
        // setup for this start.
        boolean lockAcquired = lockService.tryLock(IE_ADAPTER_LOCK, 10L, TimeUnit.MILLISECONDS);
        if (lockAcquired) {
            try {
                DomainService scheduledJobsService = domainServiceFactory.get("scheduledjobs");

                //First, check to see if the job already exists
                Filter queryFilter = new Filter();
                queryFilter.setQuery("{\"commandProgrammaticName\":\"taf-plugin-ieadapter.datapointCollector\"}");
                // Only the first page of at most two matches is read, so at most two existing jobs
                // are deleted per start.
                Page<JsonNode> page = scheduledJobsService.getPage(new PageRequest(0, 2), queryFilter);
                // If job exists, remove it
                for (JsonNode existingScheduledJob : page) {
                    LOGGER.info("IE Adapter Scheduled Job for Datapoint TEXT collection already exists.  Deleting to create new one {}", existingScheduledJob);
                    scheduledJobsService.delete(existingScheduledJob.get(scheduledJobsService.getIdProperty()).asText());

                }

                // Log that no job exists, create a new one
                LOGGER.info("No existing scheduled jobs for Datapoint TEXT collection exist.  Creating a new job...");

                ObjectNode scheduledJob = buildScheduledJob();

                scheduledJobsService.create(scheduledJob);

            } catch (IOException | MtpRuntimeException e) {
                // Template loading and platform errors are logged and swallowed so plugin start
                // goes on; other runtime exceptions propagate after the unlock.
                LOGGER.error("Attempt to create Datapoint TEXT collection scheduled Job failed.", e);
            } finally {
            	// Released in finally so a failed query, delete or create does not leave the lock
            	// held.
            	lockService.unlock(IE_ADAPTER_LOCK);
            }

        } else {
            LOGGER.warn("Attempt to acquire lock for scheduler service failed.  Another node may be checking the service to see if a datapoint text collection job exists.");
        }
    }

    private ObjectNode buildScheduledJob() throws IOException {
        URL defaultTemplate = this.getClass()
                .getClassLoader()
                .getResource("initialization/text-datapoint-collector-scheduled-job.json");

        ObjectNode scheduledJob = (ObjectNode) JsonLoader.fromURL(defaultTemplate);

        if(StringUtils.isNotBlank(cronExpression)) {
            // A configured cron expression requires the template to already contain a schedule
            // object.
            ObjectNode schedule = (ObjectNode) scheduledJob.get("schedule");
            schedule.put("cronExpression", cronExpression);
        }

        DateTime date = new DateTime(DateTimeZone.UTC);
        DateTimeFormatter f = ISODateTimeFormat.dateTime();
        String startDate = date.toString(f);

        // with() returns the schedule object or creates it; the formatter writes milliseconds and,
        // for UTC, a Z offset.
        scheduledJob.with("schedule").set("startTime", new TextNode(startDate));

        return scheduledJob;
    }
}
