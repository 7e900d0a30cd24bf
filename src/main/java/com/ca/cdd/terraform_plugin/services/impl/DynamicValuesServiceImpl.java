/*
 * Serves the lookup lists for workspaces, configuration versions and runs by calling the Terraform
 * API and turning the returned ids into value pairs. Each public method reads the base URL from
 * the endpoint properties. The workspace lookup also reads the organization, while the other two
 * read the workspace id from the plugin service context. The method then builds the endpoint path
 * and fetches JSON through RestClientUtils.execGetRequest. All three share
 * buildDynamicValuesOutput, which filters the ids and caps how many are returned.
 */
package com.ca.cdd.terraform_plugin.services.impl;

import static com.ca.cdd.terraform_plugin.utils.Constants.LIST_CONF_VER;
import static com.ca.cdd.terraform_plugin.utils.Constants.LIST_RUNS;
import static com.ca.cdd.terraform_plugin.utils.Constants.LIST_WORKSPACES;
import static com.ca.cdd.terraform_plugin.utils.Constants.ORGANIZATION;
import static com.ca.cdd.terraform_plugin.utils.Constants.TERRAFORM_API;
import static com.ca.cdd.terraform_plugin.utils.Constants.URL;
import static com.ca.cdd.terraform_plugin.utils.Constants.WORKSPACE_ID;

import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.terraform_plugin.exceptions.InvalidInputException;
import com.ca.cdd.terraform_plugin.services.DynamicValuesService;
import com.ca.cdd.terraform_plugin.utils.RestClientUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.SerializablePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicValuesServiceImpl implements DynamicValuesService {

    private static final Logger logger = LoggerFactory.getLogger(DynamicValuesServiceImpl.class);
    /**
     * Used when the caller passes a non-positive limit, so a request with maxResult 0 returns at
     * most 10 values rather than none.
     */
    private static final int DEFAULT_MAX_RESULTS = 10;

    private int getMaxResults(int inputMaxResults) {
        return (inputMaxResults <= 0) ? DEFAULT_MAX_RESULTS : inputMaxResults;
    }

    /**
     * Throws InvalidInputException when the context map is null, has no WORKSPACE_ID entry, or
     * that entry's value is null or renders as an empty string; otherwise returns the value's
     * string form.
     */
    private static String getWorkspaceIdFromInput(final DynamicValuesInput dynamicValuesInput){

        Map<String, SerializablePair> contextMap = dynamicValuesInput.getPluginServiceContext();
        if (contextMap == null) {
            throw new InvalidInputException("plugin service context must not be null.");
        }

        logger.debug("Context Map : [{}]", contextMap);

        SerializablePair contextPair = contextMap.get(WORKSPACE_ID);

        if (contextPair == null || contextPair.getValue() == null || StringUtils.isEmpty(contextPair.getValue().toString())) {
            String msg = String.format("plugin service context must include '%s' entry.", WORKSPACE_ID);
            throw new InvalidInputException(msg);
        }
        if (StringUtils.isEmpty(contextPair.getValue())) {
            String msg = String.format("plugin service context must include value for '%s' entry.", WORKSPACE_ID);
            throw new InvalidInputException(msg);
        }

        return contextPair.getValue().toString();
    }

    @Override
    public DynamicValuesOutput getWorkspaces(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        maxResult = getMaxResults(maxResult);

        logger.debug("Get [{}] Workspaces with filter [{}]", maxResult, filter);

        Map<String, String> endpointProperties = dynamicValuesInput.getEndPointProperties();

        String baseUrl = endpointProperties.get(URL);
        String organizationName = endpointProperties.get(ORGANIZATION);

        // Get Workspaces
        String path = pathToGetWorkspaces(baseUrl, organizationName);

        JSONObject response = RestClientUtils.execGetRequest(endpointProperties, path);

        logger.debug("List Workspaces Response: [{}]", response.toJSONString());
        return buildDynamicValuesOutput(response, filter, maxResult);
    }

    @Override
    public DynamicValuesOutput getConfigurationVersions(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        String workspaceId = getWorkspaceIdFromInput(dynamicValuesInput);

        maxResult = getMaxResults(maxResult);

        logger.debug("Get [{}] Configuration Versions from workspace Id: [{}] with filter [{}]", maxResult, workspaceId, filter);

        Map<String, String> endpointProperties = dynamicValuesInput.getEndPointProperties();

        String baseUrl = endpointProperties.get(URL);

        // Get conf Versions
        String path = pathToGetConfVersion(baseUrl, workspaceId);

        JSONObject response = RestClientUtils.execGetRequest(endpointProperties, path);

        logger.debug("List Configuration versions Response: [{}]", response.toJSONString());
        return buildDynamicValuesOutput(response, filter, maxResult);
    }

    @Override
    public DynamicValuesOutput getRuns(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {

        String workspaceId = getWorkspaceIdFromInput(dynamicValuesInput);

        maxResult = getMaxResults(maxResult);

        logger.debug("Get [{}] Runs from workspaceId [{}] with filter [{}]", maxResult, workspaceId, filter);

        Map<String, String> endpointProperties = dynamicValuesInput.getEndPointProperties();

        String baseUrl = endpointProperties.get(URL);

        String path = pathToGetRuns(baseUrl, workspaceId);

        JSONObject response = RestClientUtils.execGetRequest(endpointProperties, path);

        logger.debug("List Runs Response: [{}]", response.toJSONString());
        return buildDynamicValuesOutput(response, filter, maxResult);
    }

    private String pathToGetWorkspaces(String baseUrl, String organizationName) {
        return UriBuilder.fromPath(baseUrl)
                .path(TERRAFORM_API)
                .path(String.format(LIST_WORKSPACES, organizationName))
                .build().toString();
    }

    private String pathToGetConfVersion(String baseUrl, String workspaceId) {
        return UriBuilder.fromPath(baseUrl)
                .path(TERRAFORM_API)
                .path(String.format(LIST_CONF_VER, workspaceId))
                .build().toString();
    }

    private String pathToGetRuns(String baseUrl, String workspaceId) {
        return UriBuilder.fromPath(baseUrl)
                .path(TERRAFORM_API)
                .path(String.format(LIST_RUNS, workspaceId))
                .build().toString();
    }

    /**
     * Reads every data[].id from the response, drops null ids, keeps those matching the filter,
     * and takes them in response order until maxResult pairs are collected. For ids ["ws-a",
     * "ws-B", "ws-bc"], filter "b" and maxResult 1, both "ws-B" and "ws-bc" match and only "ws-B"
     * is returned. Each pair uses the id as both key and value, and the reported count is the
     * number returned, not the number that matched.
     */
    private DynamicValuesOutput buildDynamicValuesOutput(JSONObject jsonObject, String filterString, int maxResult) throws IOException {

        String regexFilter = getRegexFilter(filterString);
        List<SerializablePair> pairs = new ArrayList<>();

        String jsonPath = "$.data[*].id";
        List<String> ids = JsonUtils.listFromJson(jsonObject, jsonPath, null, String.class);
        List<String> filtered = ids.stream().filter(Objects::nonNull).filter(id -> id.matches(regexFilter)).collect(Collectors.toList());

        for (int i = 0; i < filtered.size() && pairs.size() < maxResult; i++) {
            pairs.add(new SerializablePair(filtered.get(i), filtered.get(i)));
        }

        return new DynamicValuesOutput(pairs, pairs.size());
    }

    /**
     * A null or empty filter matches everything. Otherwise the match is a case-insensitive
     * substring, so "prod" becomes "(?i).*\Qprod\E.*". The leading and trailing .* are needed
     * because String.matches must match the whole id. The filter text is quoted, so regex
     * metacharacters in it match themselves.
     */
    private String getRegexFilter(final String filter) {
        return StringUtils.isEmpty(filter) ? ".*" : String.format("(?i).*%s.*", Pattern.quote(filter));
    }
}
