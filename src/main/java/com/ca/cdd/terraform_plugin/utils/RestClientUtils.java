/*
 * Sends authenticated GET and POST requests to the Terraform API and returns the response body as
 * a JSON object. A request is built with the JSON API content type, and executeRequest then runs
 * it on a fresh client. That client validates the endpoint properties and uses timeouts taken from
 * BasePropertiesHolder. executeRequest adds the Bearer token and sends the request. A 401 reply
 * becomes AuthenticationException, and any status other than 200, 201 or 202 becomes
 * CommunicationException. A successful body is parsed into a JSONObject before the client is
 * closed.
 */
package com.ca.cdd.terraform_plugin.utils;

import static com.ca.cdd.terraform_plugin.utils.Constants.APPLICATION_VNDAPI_JSON;
import static com.ca.cdd.terraform_plugin.utils.Constants.TOKEN;

import com.ca.cdd.plugins.shared.exceptions.PluginConnectionException;
import com.ca.cdd.plugins.shared.exceptions.PluginNonJsonException;
import com.ca.cdd.plugins.shared.properties.BasePropertiesHolder;
import com.ca.cdd.terraform_plugin.exceptions.AuthenticationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RestClientUtils {

    /**
     * Fallbacks used only when the timeout property is absent; both are in seconds and converted
     * to milliseconds when the request config is built.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 60; // seconds
    private static final int DEFAULT_READ_TIMEOUT = 119; // seconds

    private static final Logger logger = LoggerFactory.getLogger(RestClientUtils.class);

    public static HttpRequestBase getRequestGet(String urlPath, Map<String, String> requestParams)
            throws URISyntaxException {

        String urlWithParam = addUrlParameters(urlPath, requestParams);
        HttpGet httpGet = new HttpGet(urlWithParam);
        addContentTypeHeader(httpGet);
        return httpGet;
    }

    private static HttpRequestBase getRequestPost(String urlPath, HttpEntity entity) {

        logger.debug("Url: [{}]", urlPath);
        HttpPost request = new HttpPost(urlPath);
        request.setEntity(entity);
        addContentTypeHeader(request);
        return request;
    }

    private static String addUrlParameters(String url, Map<String, String> urlParams)
            throws URISyntaxException {

        URIBuilder builder = new URIBuilder(url);
        if (urlParams != null) {
            urlParams.forEach(builder::setParameter);
        }
        return builder.build().toASCIIString();
    }

    private static JSONObject execGetRequest(final Map<String, String> endpointProperties, String path, final Map<String, String> requestParams) throws URISyntaxException, IOException, CommunicationException  {

        logger.debug("Http Get request url: [{}]", path);
        HttpRequestBase request = getRequestGet(path, requestParams);
        return executeRequest(endpointProperties, request);
    }

    public static JSONObject execGetRequest(final Map<String, String> endpointProperties, String path) throws URISyntaxException, IOException, CommunicationException {

        logger.debug("Http Get request url: [{}]", path);
        return execGetRequest(endpointProperties, path, null);
    }

    public static JSONObject execPostRequest(final Map<String, String> endpointProperties, final String path, HttpEntity entity) throws IOException, CommunicationException {
        logger.debug("Http Post request url: [{}]", path);
        HttpRequestBase request = getRequestPost(path, entity);
        return executeRequest(endpointProperties, request);
    }

    /**
     * The body is parsed inside the try block because closing the client ends the response stream.
     * A new client is built and closed for every request, so timeout settings are read again each
     * time.
     */
    private static JSONObject executeRequest(final Map<String, String> endpointProperties, final HttpRequestBase request) throws IOException, CommunicationException {
        try (CloseableHttpClient client = getClient(endpointProperties)) {

            setAuthHeader(endpointProperties, request);
            HttpResponse response = client.execute(request);

            validateResponseCodeIsOk(response, request.getURI());
            return jsonObjectFromInputStream(response.getEntity().getContent());
        }
    }

    public static CloseableHttpClient getClient(final Map<String, String> endpointProperties) {
        Utils.validateEndpoint(endpointProperties);

        return HttpClients.custom().useSystemProperties().
                setDefaultRequestConfig(setTimeoutToAPICall()).build();
    }

    private static void addContentTypeHeader(HttpRequestBase request) {
        request.setHeader(new BasicHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_VNDAPI_JSON));
    }

    private static void validateResponseCodeIsOk(HttpResponse response, URI uri) throws CommunicationException {

        int responseStatusCode = response.getStatusLine().getStatusCode();

        // Checked before the general status test so a bad token gets its own exception type
        // instead of a CommunicationException.
        if (responseStatusCode == HttpStatus.SC_UNAUTHORIZED) {
            logger.error("Invalid Credentials. Status Code:[{}].", responseStatusCode);
            throw new AuthenticationException(PluginConnectionException.ConnectionErrorReason.UNAUTHORIZED.getMessage());
        }

        if (!isHttpStatusOK(responseStatusCode)) {
            String detailedErrorMessage = parseErrorResponse(response, uri);
            logger.error(detailedErrorMessage);
            throw new CommunicationException(detailedErrorMessage);
        }
    }

    private static String parseErrorResponse(final HttpResponse response, final URI uri) {
        ObjectMapper objectMapper = new ObjectMapper();
        ErrorMessage errorMessages;
        StatusLine statusLine = response.getStatusLine();
        String detailedErrorMessage = String.format("Failed to communicate with Terraform Cloud [%s] [%s]",
                uri.toASCIIString(),
                ("http status " + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase()));
        try {
            errorMessages = objectMapper.readValue(IOUtils.toString(response.getEntity().getContent()), ErrorMessage.class);
        } catch (IOException ioe) {
            errorMessages = null;
            logger.error("Error while parsing ErrorMessage. Reason: {} {}", ioe.getMessage(), ioe);
        }
        return errorMessages != null && !errorMessages.getErrors().isEmpty() ? errorMessages.getErrors().toString() : detailedErrorMessage;

    }

    private static boolean isHttpStatusOK(int httpStatus) {
        return (httpStatus == HttpStatus.SC_OK || httpStatus == HttpStatus.SC_CREATED || httpStatus == HttpStatus.SC_ACCEPTED);
    }

    private static void setAuthHeader(final Map<String, String> endpointProperties, HttpRequestBase request) {
        String auth = endpointProperties.get(TOKEN);
        String authHeader = "Bearer " + auth;
        request.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
    }

    /**
     * JSONValue.parse returns null for empty or unparseable text, which yields an empty
     * JSONObject. A JSON array yields its first element when that is an object, and an empty array
     * fails at get(0). Any other JSON value raises PluginNonJsonException carrying the raw text.
     */
    public static JSONObject jsonObjectFromInputStream(InputStream input) {
        try {
            String inputString = IOUtils.toString(input, StandardCharsets.UTF_8);
            Object parsedJson = JSONValue.parse(inputString);

            if (null == parsedJson) {
                return new JSONObject();
            } else if (parsedJson instanceof JSONObject) {
                return (JSONObject) parsedJson;
            } else if (parsedJson instanceof JSONArray) {
                Object firstArrayElement = ((JSONArray) parsedJson).get(0);
                if (firstArrayElement instanceof JSONObject) {
                    return (JSONObject) firstArrayElement;
                }
            }

            throw new PluginNonJsonException(inputString);
        } catch (IOException e) {
            throw new PluginNonJsonException(e);
        }
    }

    /**
     * With no properties set, this gives a 60000 ms connect timeout and a 119000 ms socket
     * timeout.
     */
    private static RequestConfig setTimeoutToAPICall() {

        int connectionTimeout = getConnectionTimeout();
        int readTimeout = getReadTimeout();

        logger.debug("Connection timeout set to: [{}] second(s)", connectionTimeout);
        logger.debug("Read timeout set to: [{}] second(s)", readTimeout);

        // convert to milliseconds
        return RequestConfig.custom().
                setConnectTimeout(connectionTimeout * 1000).
                setSocketTimeout(readTimeout * 1000).
                build();
    }

    /**
     * A property value that is not an integer makes Integer.parseInt throw, so the client cannot
     * be built; the connection timeout below behaves the same way.
     */
    private static int getReadTimeout() {
        String readTimeOut = BasePropertiesHolder.getInstance().getProperty("cdd.plugins.terraform.client.http.read.timeout");
        return (readTimeOut != null) ?
                Integer.parseInt(readTimeOut) :
                DEFAULT_READ_TIMEOUT;
    }

    private static int getConnectionTimeout() {
        String connectionTimeout = BasePropertiesHolder.getInstance().getProperty("cdd.plugins.terraform.client.http.connection.timeout");
        return (connectionTimeout != null) ?
                Integer.parseInt(connectionTimeout) :
                DEFAULT_CONNECTION_TIMEOUT;
    }
}
