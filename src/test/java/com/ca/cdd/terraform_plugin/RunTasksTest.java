/*
 * Exercises the create-run and apply-run tasks through the plug-in's HTTP interface. createRun
 * plays the release-automation server: while a result says running, it posts the same task again
 * with that result's executionContext and collects every answer, so a test sees the whole sequence
 * of polls. The local Terraform Cloud server advances a run one status per read, which fixes how
 * many answers that sequence holds. Its state is shared by all tests in the JVM.
 */
package com.ca.cdd.terraform_plugin;

import static com.ca.cdd.terraform_plugin.PluginServer.endPoint;
import static com.ca.cdd.terraform_plugin.PluginServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class RunTasksTest {

    private static String body(String taskProperties) throws Exception {
        return "{" + endPoint("stand-in-token", "acme") + ",\"taskProperties\":" + taskProperties + "}";
    }

    /** Does the server's part: posts again with the executionContext that came back while running. */
    private static List<Map<String, Object>> createRun(String taskProperties) throws Exception {
        // The first call carries no executionContext, and that is what starts a new run.
        List<Map<String, Object>> results = new ArrayList<>(List.of(post("create-run?action=execute", body(taskProperties))));
        while ("running".equals(results.get(results.size() - 1).get("state"))) {
            // The context is serialised back to JSON text so it can be spliced into the body
            // string.
            String context = new ObjectMapper().writeValueAsString(results.get(results.size() - 1).get("executionContext"));
            // "}$" matches only the body's final brace, so {...,"taskProperties":{...}} becomes
            // {...,"taskProperties":{...},"executionContext":{...}}.
            results.add(post("create-run?action=execute", body(taskProperties).replaceFirst("}$", ",\"executionContext\":" + context + "}")));
        }
        return results;
    }

    @Test
    void createRunIsPolledUntilPlanned() throws Exception {
        List<Map<String, Object>> results = createRun("{\"workspaceId\":\"ws-Prod-web\",\"configurationVersion\":\"cv-prod-2\",\"message\":\"m\"}");

        Map<String, Object> started = results.get(0);
        // The run id is known only from the first answer's context, because the server numbers
        // runs as they are created.
        String runId = (String) ((Map<?, ?>) started.get("executionContext")).get("runId");
        assertEquals(Map.of("runId", runId), started.get("outputParameters"));
        // Five answers: the start, three running polls, then planned, since the server needs four
        // reads to take a run from pending to planned.
        assertEquals(List.of("Started a run with Id [" + runId + "]", "Running with status [fetching]",
                        "Running with status [plan_queued]", "Running with status [planning]",
                        "Successfully created a run [" + runId + "] with status: [planned]."),
                results.stream().map(result -> result.get("detailedMessage")).collect(Collectors.toList()));
        assertEquals("finished", results.get(4).get("state"));
        assertEquals(Map.of("runId", runId), results.get(4).get("outputParameters"));
    }

    @Test
    void applyRunAppliesAPlannedRun() throws Exception {
        // This succeeds only while the server holds run-prod-2 as planned, because any other
        // status gets 409. Afterwards run-prod-2 stays applied for every later test.
        Map<String, Object> result = post("apply-run?action=execute", body("{\"runId\":\"run-prod-2\",\"comment\":\"ok\"}"));
        assertEquals("finished", result.get("state"));
        assertEquals("Successfully applied a run with ID: [run-prod-2].", result.get("detailedMessage"));
        // applied: a second apply is refused
        assertTrue(post("apply-run?action=execute", body("{\"runId\":\"run-prod-2\"}")).get("detailedMessage").toString().contains("409"));
    }

    @Test
    void failures() throws Exception {
        // The loop stops at the first answer that is not running, here the failed one.
        List<Map<String, Object>> erroredRun = createRun("{\"workspaceId\":\"ws-broken\"}");
        Map<String, Object> errored = erroredRun.get(erroredRun.size() - 1);
        assertEquals("failed", errored.get("state"));
        assertEquals("Finished with failure", errored.get("message"));

        // cv-db-1 is not among ws-Prod-web's versions, so creation already gets a 404 and the
        // first answer is the last.
        Map<String, Object> foreignVersion = createRun("{\"workspaceId\":\"ws-Prod-web\",\"configurationVersion\":\"cv-db-1\"}").get(0);
        assertEquals("Terraform Plug-in Error: [{status=404, title=not found}]", foreignVersion.get("detailedMessage"));

        // run-prod-1 is not planned, so the server's 409 errors list is passed through.
        Map<String, Object> notPlanned = post("apply-run?action=execute", body("{\"runId\":\"run-prod-1\",\"comment\":\"c\"}"));
        assertEquals("Failed", notPlanned.get("message"));
        assertEquals("Terraform Plug-in Error: [{status=409, title=transition is not allowed}]", notPlanned.get("detailedMessage"));

        for (String task : List.of("create-run", "apply-run")) {
            // An empty taskProperties lacks a required input, and the plug-in throws instead of
            // answering.
            String missing = PluginServer.postRejected(task + "?action=execute", body("{}"));
            assertTrue(missing.contains("PluginMissingInputException: Missing required input"), missing);

            // An unknown action gets an ordinary 200 answer, not an exception.
            Map<String, Object> unknown = post(task + "?action=run", body("{}"));
            assertEquals("Unknown Action", unknown.get("message"));
            assertEquals("[run] is not supported for this API as [action] parameter.", unknown.get("detailedMessage"));
        }
    }
}
