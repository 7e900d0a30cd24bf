/*
 * Stand-in for the Terraform Cloud API v2, which cannot be reached here: a small HTTP server on
 * 127.0.0.1 that keeps the workspaces and runs of a data file (stubs/terraform-cloud/data.json) in
 * memory. Test classpath only; not packed into the war.
 */
package tfc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the calls the plug-in makes: the workspace, configuration-version and run lists, creating
 * a run, reading it (each read moves it on one step) and applying it. Start with the port and the
 * data file as arguments.
 */
public final class TerraformCloudStandIn {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final Pattern ROUTE = Pattern.compile(
            "/api/v2/(?:organizations/([^/]+)/workspaces|workspaces/([^/]+)/(configuration-versions|runs)"
                    + "|runs(?:/([^/]+)(/actions/apply)?)?)/?");

    private final String token;
    private final Map<String, Map<String, Workspace>> organizations = new HashMap<>();
    private final Map<String, Workspace> workspaces = new HashMap<>();
    private final Map<String, Run> runs = new HashMap<>();
    private int createdRuns;

    private static final class Workspace {
        final String id;
        final List<String> configurationVersions = new ArrayList<>();
        final List<Run> runs = new ArrayList<>(); // newest first
        boolean plansFail;

        Workspace(String id) {
            this.id = id;
        }
    }

    private static final class Run {
        final String id;
        final Workspace workspace;
        String status;
        String message;
        String comment;
        boolean destroy;
        boolean refreshOnly;

        Run(String id, Workspace workspace, String status) {
            this.id = id;
            this.workspace = workspace;
            this.status = status;
        }
    }

    private TerraformCloudStandIn(JsonNode data) {
        token = data.path("token").asText();
        data.path("organizations").fields().forEachRemaining(org -> {
            Map<String, Workspace> ofOrg = new LinkedHashMap<>();
            organizations.put(org.getKey(), ofOrg);
            org.getValue().fields().forEachRemaining(entry -> {
                Workspace workspace = new Workspace(entry.getKey());
                entry.getValue().path("configurationVersions").forEach(cv -> workspace.configurationVersions.add(cv.asText()));
                entry.getValue().path("runs").fields().forEachRemaining(run -> addRun(new Run(run.getKey(), workspace, run.getValue().asText()), false));
                workspace.plansFail = entry.getValue().path("plansFail").asBoolean();
                ofOrg.put(workspace.id, workspace);
                workspaces.put(workspace.id, workspace);
            });
        });
    }

    /** Starts the stand-in on 127.0.0.1:port (0 for a free one) with the data file's contents. */
    public static HttpServer start(int port, File dataFile) throws IOException {
        TerraformCloudStandIn standIn = new TerraformCloudStandIn(mapper.readTree(dataFile));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Terraform Cloud stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "unauthorized");
                return;
            }
            Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
            String method = exchange.getRequestMethod();
            if (!route.matches()) {
                error(exchange, 404, "not found");
            } else if (route.group(1) != null && method.equals("GET")) {
                Map<String, Workspace> ofOrg = organizations.get(route.group(1));
                list(exchange, ofOrg == null ? null : ofOrg.keySet(), "workspaces");
            } else if (route.group(2) != null && method.equals("GET")) {
                Workspace workspace = workspaces.get(route.group(2));
                if (workspace == null) {
                    error(exchange, 404, "not found");
                } else if (route.group(3).equals("runs")) {
                    List<Object> data = new ArrayList<>();
                    workspace.runs.forEach(run -> data.add(runJson(run)));
                    send(exchange, 200, Map.of("data", data));
                } else {
                    list(exchange, workspace.configurationVersions, "configuration-versions");
                }
            } else if (route.group(4) == null && method.equals("POST")) {
                createRun(exchange, mapper.readTree(exchange.getRequestBody()).path("data"));
            } else if (!runs.containsKey(route.group(4))) {
                error(exchange, 404, "not found");
            } else if (route.group(5) == null && method.equals("GET")) {
                Run run = runs.get(route.group(4));
                // Every GET of a run moves it one status on, unlike Terraform Cloud, where a run
                // progresses by itself and reading it changes nothing. From pending it takes four
                // reads to reach planned or errored.
                run.status = nextStatus(run);
                send(exchange, 200, Map.of("data", runJson(run)));
            } else if (route.group(5) != null && method.equals("POST")) {
                applyRun(exchange, runs.get(route.group(4)), mapper.readTree(exchange.getRequestBody()));
            } else {
                error(exchange, 404, "not found");
            }
        }
    }

    private void createRun(HttpExchange exchange, JsonNode data) throws IOException {
        Workspace workspace = workspaces.get(data.at("/relationships/workspace/data/id").asText());
        JsonNode configurationVersion = data.at("/relationships/configuration-version/data/id");
        if (workspace == null || !configurationVersion.isMissingNode()
                && !workspace.configurationVersions.contains(configurationVersion.asText())) {
            error(exchange, 404, "not found");
            return;
        }
        // Ids come from a counter, run-000001 then run-000002, unlike the random-looking ids
        // Terraform Cloud assigns.
        Run run = new Run(String.format("run-%06d", ++createdRuns), workspace, "pending");
        run.message = data.at("/attributes/message").asText(null);
        run.destroy = data.at("/attributes/is-destroy").asBoolean();
        run.refreshOnly = data.at("/attributes/refresh-only").asBoolean();
        addRun(run, true);
        send(exchange, 201, Map.of("data", runJson(run)));
    }

    private void applyRun(HttpExchange exchange, Run run, JsonNode body) throws IOException {
        if (!"planned".equals(run.status)) {
            error(exchange, 409, "transition is not allowed");
            return;
        }
        run.status = "applied";
        run.comment = body.path("comment").asText(null);
        exchange.sendResponseHeaders(202, -1);
    }

    private void addRun(Run run, boolean newest) {
        run.workspace.runs.add(newest ? 0 : run.workspace.runs.size(), run);
        runs.put(run.id, run);
    }

    /**
     * pending, fetching, plan_queued, planning, then planned, or errored where the workspace's plans
     * fail.
     */
    private static String nextStatus(Run run) {
        switch (run.status) {
            case "pending":
                return "fetching";
            case "fetching":
                return "plan_queued";
            case "plan_queued":
                return "planning";
            case "planning":
                return run.workspace.plansFail ? "errored" : "planned";
            default:
                return run.status;
        }
    }

    private static Map<String, Object> runJson(Run run) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("status", run.status);
        attributes.put("message", run.message);
        attributes.put("is-destroy", run.destroy);
        attributes.put("refresh-only", run.refreshOnly);
        attributes.put("comment", run.comment);
        return Map.of("id", run.id, "type", "runs", "attributes", attributes, "relationships",
                Map.of("workspace", Map.of("data", Map.of("id", run.workspace.id, "type", "workspaces"))));
    }

    /** {"data":[{"id":…,"type":type},…]}, or 404 when ids is null. */
    private static void list(HttpExchange exchange, Iterable<String> ids, String type) throws IOException {
        if (ids == null) {
            error(exchange, 404, "not found");
            return;
        }
        List<Object> data = new ArrayList<>();
        // Each item has only id and type, with no attributes, and the list is sent whole with no
        // pagination meta or links. Terraform Cloud instead gives attributes such as a workspace's
        // name and pages its lists.
        ids.forEach(id -> data.add(Map.of("id", id, "type", type)));
        send(exchange, 200, Map.of("data", data));
    }

    private static void error(HttpExchange exchange, int status, String title) throws IOException {
        send(exchange, status, Map.of("errors", List.of(new TreeMap<>(Map.of("status", String.valueOf(status), "title", title)))));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.api+json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
