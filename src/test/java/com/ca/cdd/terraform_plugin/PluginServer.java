package com.ca.cdd.terraform_plugin;

import com.ca.cdd.plugins.shared.properties.PropertiesChangeDetector;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import tfc.TerraformCloudStandIn;

/**
 * The web app as deployed, from its own web.xml, on a free loopback port, and the Terraform Cloud
 * stand-in with stubs/terraform-cloud/data.json; each started once for all tests. The settings file
 * gives a 2 s read timeout.
 */
public final class PluginServer {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static URI base;
    private static HttpServer standIn;

    private PluginServer() {
    }

    private static synchronized URI base() throws Exception {
        if (base == null) {
            Path settings = Files.createTempFile("terraform-plugin", ".properties");
            Files.writeString(settings, "cdd.plugins.terraform.client.http.read.timeout=2\n");
            System.setProperty(PropertiesChangeDetector.SETTINGS_FILE_PROPERTY, settings.toString());
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("127.0.0.1");
            server.addConnector(connector);
            WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
            webApp.setParentLoaderPriority(true);
            server.setHandler(webApp);
            server.start();
            base = URI.create("http://127.0.0.1:" + connector.getLocalPort() + "/");
        }
        return base;
    }

    /** The endPointProperties member of a request, pointing at the stand-in. */
    public static synchronized String endPoint(String token, String organization) throws Exception {
        if (standIn == null) {
            standIn = TerraformCloudStandIn.start(0, new File("stubs/terraform-cloud/data.json"));
        }
        return String.format("\"endPointProperties\":{\"url\":\"http://127.0.0.1:%d\",\"token\":\"%s\",\"organization\":\"%s\"}",
                standIn.getAddress().getPort(), token, organization);
    }

    /** Posts body as JSON to the plug-in; fails unless it answers with status. */
    private static String post(String path, String body, int status) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(base().resolve(path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != status) {
            throw new AssertionError(response.statusCode() + " " + response.body());
        }
        return response.body();
    }

    /** Posts body as JSON to the plug-in and reads its 200 answer. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> post(String path, String body) throws Exception {
        return mapper.readValue(post(path, body, 200), Map.class);
    }

    /** Posts input that the code throws on; returns the container's 500 error page. */
    public static String postRejected(String path, String body) throws Exception {
        return post(path, body, 500);
    }
}
