/* Stand-in for the MTP platform's job service: runs the command that the host registered under the job's name. */
package com.valtarex.mtp.core.job;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.handlers.OnExecuteCommand;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class JobService {

    private final Map<String, OnExecuteCommand> commands = new ConcurrentHashMap<>();

    /** The host's part: the command that runs the jobs of that name. */
    public void register(String commandProgrammaticName, OnExecuteCommand command) {
        commands.put(commandProgrammaticName, command);
    }

    public CompletableFuture<JsonNode> executeJobAsynchronously(JsonNode job) {
        return CompletableFuture.supplyAsync(() -> {
            ObjectNode jobState = JsonUtil.createObjectNode();
            ObjectNode outcome = jobState.putArray("results").addObject().putObject("outcome");
            String name = job.path("commandProgrammaticName").asText();
            try {
                OnExecuteCommand command = Objects.requireNonNull(commands.get(name), "No command " + name);
                outcome.set("returnedData", command.onExecuteCommand(job));
                jobState.put("state", "Completed");
            } catch (RuntimeException e) {
                outcome.putArray("errors").addObject().put("message", e.getMessage());
                jobState.put("state", "Exception");
            }
            return jobState;
        });
    }
}
