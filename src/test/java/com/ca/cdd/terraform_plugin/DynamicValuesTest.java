/*
 * Calls the plug-in's dynamic-values lookups for workspaces, configuration versions and run ids
 * against the local Terraform Cloud server, and compares the option values returned. The helpers
 * build the request with an optional workspaceId in pluginServiceContext and unwrap the answer. On
 * the way they check that totalCount equals the list size and that each option's label equals its
 * value.
 */
package com.ca.cdd.terraform_plugin;

import static com.ca.cdd.terraform_plugin.PluginServer.endPoint;
import static com.ca.cdd.terraform_plugin.PluginServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DynamicValuesTest {

    private static String body(String workspaceId) throws Exception {
        // A null workspaceId gives an empty context, which the lookups that need a workspace
        // reject.
        String context = workspaceId == null ? "{}"
                : String.format("{\"workspaceId\":{\"label\":\"%1$s\",\"value\":\"%1$s\"}}", workspaceId);
        return "{" + endPoint("stand-in-token", "acme") + ",\"pluginServiceContext\":" + context + "}";
    }

    @SuppressWarnings("unchecked")
    private static List<String> values(String path, String workspaceId) throws Exception {
        Map<String, Object> output = post("dynamic-values/" + path, body(workspaceId));
        List<Map<String, String>> pairs = (List<Map<String, String>>) output.get("values");
        assertEquals(pairs.size(), output.get("totalCount"));
        pairs.forEach(pair -> assertEquals(pair.get("label"), pair.get("value")));
        return pairs.stream().map(pair -> pair.get("value")).collect(Collectors.toList());
    }

    @Test
    void workspacesFilteredIgnoringCaseUpToMaxResults() throws Exception {
        // The filter matches ignoring case, so PROD finds both workspaces, and max_results=1 keeps
        // only the first in the server's order.
        assertEquals(List.of("ws-Prod-web", "ws-prod-db"), values("workspaces?filter=PROD", null));
        assertEquals(List.of("ws-Prod-web"), values("workspaces?filter=prod&max_results=1", null));
    }

    @Test
    void configurationVersionsOfTheWorkspace() throws Exception {
        // max_results=0 still returns both versions, so zero does not mean none.
        assertEquals(List.of("cv-prod-1", "cv-prod-2"), values("configurationVersions?max_results=0", "ws-Prod-web"));
    }

    @Test
    void runIdsOfTheWorkspaceNewestFirst() throws Exception {
        assertEquals(List.of("run-prod-2", "run-prod-1"), values("runId?filter=PROD", "ws-Prod-web"));
    }

    @Test
    void missingWorkspaceIdFailsBeforeAnyRequest() throws Exception {
        for (String path : List.of("configurationVersions", "runId")) {
            String page = PluginServer.postRejected("dynamic-values/" + path, body(null));
            // The apostrophes appear as &apos; because the error page escapes them as HTML.
            assertTrue(page.contains("plugin service context must include &apos;workspaceId&apos; entry."), page);
        }
    }
}
