/*
 * Applies an existing run by POSTing an optional comment to a URL built from the endpoint's base
 * URL and the run id in the task properties, then reports finished or failed. Input is validated
 * before the request and outside the error handling, while every error from building the payload
 * or sending the request becomes a failure result. The response body is not read, so the call
 * counts as success whenever it returns without throwing.
 */
package com.ca.cdd.terraform_plugin.services.impl;

import static com.ca.cdd.terraform_plugin.utils.Constants.APPLY_RUN;
import static com.ca.cdd.terraform_plugin.utils.Constants.COMMENT;
import static com.ca.cdd.terraform_plugin.utils.Constants.RUN_ID;
import static com.ca.cdd.terraform_plugin.utils.Constants.TERRAFORM_API;
import static com.ca.cdd.terraform_plugin.utils.Constants.URL;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.terraform_plugin.services.ApplyRunService;
import com.ca.cdd.terraform_plugin.utils.RestClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplyRunServiceImpl implements ApplyRunService {
    private static final Logger logger = LoggerFactory.getLogger(ApplyRunServiceImpl.class);

    @Override
    public ExternalTaskResult execute(ExternalTaskInputs taskInputs) {
        Map<String, String> endpointProperties = taskInputs.getEndPointProperties();
        Map<String, String> taskProperties = taskInputs.getTaskProperties();
        String baseUrl = endpointProperties.get(URL);
        // Runs outside the try, so a null task map or a missing run id throws out of execute
        // rather than becoming a failure result.
        validateTaskProperties(taskProperties);

        ExternalTaskResult output;
        try {
            String runId = taskProperties.get(RUN_ID);
            logger.debug("Applying run id:[{}].", runId);
            // UriBuilder joins the base URL, the API prefix and the formatted apply path as
            // segments separated by slashes.
            String path = getPathToRun(baseUrl, runId);
            HttpEntity entity = createRequestPayload(taskProperties);
            // The returned JSON is ignored, so only an exception from this call can turn the
            // outcome into a failure.
            RestClientUtils.execPostRequest(endpointProperties, path, entity);
            logger.debug("Successfully applied a run with ID: [{}].", runId);

            output =  ExternalTaskResult.createResponseForFinished("Finished",
                    "Successfully applied a run with ID: [" + runId + "].");
        } catch (UnknownHostException ex) {
            logger.error("Apply task failure, error: {}", ex.getMessage(), ex);
            String msg = String.format("Failed to connect to [%s].Error Message: [%s].", baseUrl, ex.getLocalizedMessage());
            output = ExternalTaskResult.createResponseForFailure("Failed", msg);
        }catch (Exception e) {
            logger.error("Apply task failure, error: {}", e.getMessage(), e);
            output = ExternalTaskResult.createResponseForFailure("Failed", "Terraform Plug-in Error: " + e.getMessage());
        }

        return output;
    }

    private void validateTaskProperties(Map<String, String> taskProperties) {
        if (taskProperties == null) {
            throw new PluginMissingInputException("taskProperties");
        }

        PropertiesValidator.validateMissingProperty(taskProperties, RUN_ID);
    }

    /**
     * The throws clause comes from the StringEntity constructor; the body is assembled as plain
     * text, so the escaping below is what keeps it valid JSON.
     */
    private HttpEntity createRequestPayload(Map<String, String> taskProperties) throws UnsupportedEncodingException {
        String comment = taskProperties.get(COMMENT);
        // JSONObject.escape keeps quotes and backslashes inside the string literal. A comment of
        // say "hi" gives { "comment":"say \"hi\""}; no comment gives an empty one.
        return new StringEntity("{ \"comment\":\"" + JSONObject.escape(StringUtils.defaultString(comment)) + "\"" + "}");
    }

    private String getPathToRun(String baseUrl, String runId) {
        return UriBuilder.fromPath(baseUrl)
                .path(TERRAFORM_API)
                .path(String.format(APPLY_RUN, runId))
                .build()
                .toString();
    }

    @Override
    public ExternalTaskResult stop(ExternalTaskInputs taskInputs) {
        logger.debug("Stop not implemented");
        return null;
    }

}
