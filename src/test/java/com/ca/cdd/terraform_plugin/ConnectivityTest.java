/*
 * Posts to the plug-in's connectivity-tests/connect endpoint through PluginServer, with endpoint
 * properties aimed at the local Terraform Cloud server, and compares the success and message it
 * answers. A known token and organization succeed, while a refused token and an unknown
 * organization come back as success false. An empty token makes the plug-in throw, which is seen
 * only as the container's 500 page. The last test aims the url at a socket that never answers, so
 * the 2 s read timeout from PluginServer's settings file decides the outcome.
 */
package com.ca.cdd.terraform_plugin;

import static com.ca.cdd.terraform_plugin.PluginServer.endPoint;
import static com.ca.cdd.terraform_plugin.PluginServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConnectivityTest {
    private static final String TOKEN = "stand-in-token";

    @Test
    void connectsWithTokenAndOrganization() throws Exception {
        assertEquals(Map.of("success", true, "message", "Success"),
                post("connectivity-tests/connect", "{" + endPoint(TOKEN, "acme") + "}"));
    }

    @Test
    void failures() throws Exception {
        assertEquals(Map.of("success", false, "message", "Failed to connect: Unauthorized: the server refused the credentials."),
                post("connectivity-tests/connect", "{" + endPoint("wrong", "acme") + "}"));
        // For an unknown organization the server's 404 errors list is expected, printed as
        // ErrorMessage prints it.
        assertEquals(Map.of("success", false, "message", "Failed to connect: [{status=404, title=not found}]"),
                post("connectivity-tests/connect", "{" + endPoint(TOKEN, "nope") + "}"));

        String emptyToken = PluginServer.postRejected("connectivity-tests/connect", "{" + endPoint("", "acme") + "}");
        assertTrue(emptyToken.contains("InvalidInputException: Token is empty"), emptyToken);
    }

    @Test
    void readTimeoutFromSettingsBoundsTheWaitForAnAnswer() throws Exception {
        // Port 0 picks a free port, and the socket accepts but never writes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try (Socket ignored = silent.accept()) {
                    Thread.sleep(60_000);
                } catch (Exception ignored) {
                    // closed by the test
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            String body = "{\"endPointProperties\":{\"url\":\"http://127.0.0.1:" + silent.getLocalPort()
                    + "\",\"token\":\"t\",\"organization\":\"acme\"}}";
            long start = System.nanoTime();
            Map<String, Object> result = post("connectivity-tests/connect", body);
            long seconds = (System.nanoTime() - start) / 1_000_000_000L;

            assertEquals(false, result.get("success"));
            assertTrue(result.get("message").toString().contains("Read timed out"), result.toString());
            // Ten seconds leaves room over the 2 s timeout because the first post in a JVM also
            // starts the web app inside the timed span.
            assertTrue(seconds < 10, "took " + seconds + " s");
        }
    }
}
