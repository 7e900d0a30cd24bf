/*
 * Creates a run for a workspace and follows it to completion across repeated execute calls. The
 * first call, with no run id in the execution context, POSTs a run document and returns a running
 * result whose context holds the new run id; each later call with that id GETs the run, reads
 * data.attributes.status and returns running, failed or finished. The execution context is the
 * only state carried between calls. Input errors throw out of execute, while request and parsing
 * errors become failure results.
 */
package com.ca.cdd.terraform_plugin.services.impl;

import static com.ca.cdd.terraform_plugin.utils.Constants.APPLYING;
import static com.ca.cdd.terraform_plugin.utils.Constants.APPLY_QUEUED;
import static com.ca.cdd.terraform_plugin.utils.Constants.CANCELLED;
import static com.ca.cdd.terraform_plugin.utils.Constants.CONFIGURATION_VERSION;
import static com.ca.cdd.terraform_plugin.utils.Constants.CONFIRMED;
import static com.ca.cdd.terraform_plugin.utils.Constants.COST_ESTIMATING;
import static com.ca.cdd.terraform_plugin.utils.Constants.CREATE_RUN;
import static com.ca.cdd.terraform_plugin.utils.Constants.DISCARDED;
import static com.ca.cdd.terraform_plugin.utils.Constants.ERRORED;
import static com.ca.cdd.terraform_plugin.utils.Constants.FETCHING;
import static com.ca.cdd.terraform_plugin.utils.Constants.FETCHING_COMPLETED;
import static com.ca.cdd.terraform_plugin.utils.Constants.FORCE_CANCELLED;
import static com.ca.cdd.terraform_plugin.utils.Constants.GET_RUN;
import static com.ca.cdd.terraform_plugin.utils.Constants.IS_DESTROY;
import static com.ca.cdd.terraform_plugin.utils.Constants.MESSAGE;
import static com.ca.cdd.terraform_plugin.utils.Constants.PENDING;
import static com.ca.cdd.terraform_plugin.utils.Constants.PLANNING;
import static com.ca.cdd.terraform_plugin.utils.Constants.PLAN_QUEUED;
import static com.ca.cdd.terraform_plugin.utils.Constants.POLICY_CHECKING;
import static com.ca.cdd.terraform_plugin.utils.Constants.POLICY_SOFT_FAILED;
import static com.ca.cdd.terraform_plugin.utils.Constants.POST_PLAN_RUNNING;
import static com.ca.cdd.terraform_plugin.utils.Constants.PRE_APPLY_COMPLETED;
import static com.ca.cdd.terraform_plugin.utils.Constants.PRE_APPLY_RUNNING;
import static com.ca.cdd.terraform_plugin.utils.Constants.PRE_PLAN_COMPLETED;
import static com.ca.cdd.terraform_plugin.utils.Constants.PRE_PLAN_RUNNING;
import static com.ca.cdd.terraform_plugin.utils.Constants.QUEUING;
import static com.ca.cdd.terraform_plugin.utils.Constants.QUEUING_APPLY;
import static com.ca.cdd.terraform_plugin.utils.Constants.REFRESH_ONLY;
import static com.ca.cdd.terraform_plugin.utils.Constants.RUN_ID;
import static com.ca.cdd.terraform_plugin.utils.Constants.TERRAFORM_API;
import static com.ca.cdd.terraform_plugin.utils.Constants.URL;
import static com.ca.cdd.terraform_plugin.utils.Constants.WORKSPACE_ID;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.terraform_plugin.services.CreateRunService;
import com.ca.cdd.terraform_plugin.utils.RestClientUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateRunServiceImpl implements CreateRunService {
    private static final Logger logger = LoggerFactory.getLogger(CreateRunServiceImpl.class);
    /**
     * Passed as the polling interval with every running result, from both the start branch and the
     * status branch.
     */
    private static final int POLLING_INTERVAL = 1000;

    @Override
    public ExternalTaskResult execute(ExternalTaskInputs taskInputs) {
        // A missing context is replaced by an empty map so startRun always has a map to store the
        // new run id in.
        Map<String, String> executionContext = taskInputs.getExecutionContext() != null ? taskInputs.getExecutionContext() : new HashMap<String, String>();
        // Validation runs before the try, so a missing workspace id throws out of execute even on
        // a status poll, rather than becoming a failure result.
        validateTaskProperties(taskInputs.getTaskProperties());
        String baseUrl = taskInputs.getEndPointProperties().get(URL);
        // Blank covers absent, empty and whitespace-only, so a context of {} or a run id of a
        // single space both lead to startRun.
        String runId = executionContext.get(RUN_ID);

        ExternalTaskResult output;
        try {
            if (StringUtils.isBlank(runId)) {
                logger.debug("Starting a new Run.");
                return startRun(taskInputs, executionContext);
            } else { // Run previously started, so check its status
                logger.debug("Checking status of run Id [{}].", runId);
                return checkStatus(taskInputs, executionContext);
            }
        } catch (UnknownHostException ex) {
            logger.error("Create Run task failure, error: {}", ex.getMessage(), ex);
            String msg = String.format("Failed to connect to [%s].Error Message: [%s].", baseUrl, ex.getLocalizedMessage());
            output = ExternalTaskResult.createResponseForFailure("Failed", msg);
        } catch (Exception e) {
            logger.error("Create Run task failure, error: {}", e.getMessage(), e);
            output = ExternalTaskResult.createResponseForFailure("Failed", "Terraform Plug-in Error: " + e.getMessage());
        }

        return output;
    }

    /**
     * Reads the run id from the context rather than from a parameter, so it must only be called
     * after execute has found a non-blank id there.
     */
    private ExternalTaskResult checkStatus(ExternalTaskInputs taskInputs, Map<String, String> executionContext) throws Exception {
        Map<String, String> endpointProperties = taskInputs.getEndPointProperties();
        String runId = executionContext.get(RUN_ID);
        String baseUrl = endpointProperties.get(URL);
        String path = getPathToGetRun(baseUrl, runId);
        JSONObject json = RestClientUtils.execGetRequest(endpointProperties, path);
        logger.debug("Status Check Response: [{}]", json.toJSONString());

        // With SUPPRESS_EXCEPTIONS a missing path reads as null instead of throwing. A null status
        // cannot show that the run succeeded, so it is reported as failed.
        Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);
        String status = JsonPath.using(conf).parse(json).read("$.data.attributes.status");
        logger.debug("Run id: [{}], Status: [{}]", runId, status);

        ExternalTaskResult output;
        // Statuses of a run still on its way keep polling. Any status outside both lists is
        // treated as success.
        if (isPending(status)) {
            logger.debug("Return running response for run Id: [{}], with status:[{}].", runId, status);
            // Returning the same context keeps the run id available for the next poll; progress
            // stays at 0 because no percentage is computed.
            output = ExternalTaskResult.createResponseForRunning("Running", "Running with status [" + status + "]", 0f, POLLING_INTERVAL, executionContext);
        } else if (hasFailed(status)) {
            logger.error("Return failure response for run Id: [{}], with status:[{}].", runId, status);
            // No context or output parameter is set here, so a failed run's id appears only in the
            // message.
            output = ExternalTaskResult.createResponseForFailure("Finished with failure", "Created a run [" + runId + "] with status: [" + status + "].");
        } else {
            logger.debug("Return finished response for run Id: [{}], with status:[{}].", runId, status);
            output = ExternalTaskResult.createResponseForFinished("Finished", "Successfully created a run [" + runId + "] with status: [" + status + "].");
            // In this method only the finished branch publishes the run id as an output parameter;
            // startRun also publishes it.
            output.setOutputParameter(RUN_ID, runId);
        }

        return output;
    }

    /**
     * The null check comes first because equalsIgnoreCase returns false for null, so without it a
     * missing status would match nothing and fall through to success.
     */
    private boolean hasFailed(String status) {
        return status == null ||
                POLICY_SOFT_FAILED.equalsIgnoreCase(status) ||
                DISCARDED.equalsIgnoreCase(status) ||
                ERRORED.equalsIgnoreCase(status) ||
                FORCE_CANCELLED.equalsIgnoreCase(status) ||
                CANCELLED.equalsIgnoreCase(status);
    }

    /**
     * Each comparison ignores letter case, so a status matches its constant whatever its case;
     * null matches none of them and falls to hasFailed.
     */
    private boolean isPending(String status) {
        return PLANNING.equalsIgnoreCase(status) ||
                PLAN_QUEUED.equalsIgnoreCase(status) ||
                PENDING.equalsIgnoreCase(status) ||
                FETCHING.equalsIgnoreCase(status) ||
                FETCHING_COMPLETED.equalsIgnoreCase(status) ||
                PRE_PLAN_RUNNING.equalsIgnoreCase(status) ||
                PRE_PLAN_COMPLETED.equalsIgnoreCase(status) ||
                QUEUING.equalsIgnoreCase(status) ||
                COST_ESTIMATING.equalsIgnoreCase(status) ||
                POLICY_CHECKING.equalsIgnoreCase(status) ||
                POST_PLAN_RUNNING.equalsIgnoreCase(status) ||
                CONFIRMED.equalsIgnoreCase(status) ||
                APPLY_QUEUED.equalsIgnoreCase(status) ||
                QUEUING_APPLY.equalsIgnoreCase(status) ||
                PRE_APPLY_RUNNING.equalsIgnoreCase(status) ||
                PRE_APPLY_COMPLETED.equalsIgnoreCase(status) ||
                APPLYING.equalsIgnoreCase(status);
    }

    /**
     * POSTs the run document, stores the returned data.id in the context and answers with a
     * running result, so the next execute given that context takes the status branch. If data.id
     * is absent, SUPPRESS_EXCEPTIONS makes it null, null is stored, and the next call again sees a
     * blank id and starts another run.
     */
    private ExternalTaskResult startRun(ExternalTaskInputs taskInputs, Map<String, String> executionContext) throws Exception {
        Map<String, String> endpointProperties = taskInputs.getEndPointProperties();
        Map<String, String> taskProperties = taskInputs.getTaskProperties();
        String baseUrl = endpointProperties.get(URL);

        String path = getPathToCreateRun(baseUrl);
        HttpEntity entity = createRequestPayload(taskProperties);
        JSONObject json = RestClientUtils.execPostRequest(endpointProperties, path, entity);
        logger.debug("Create Run Response: [{}]", json.toJSONString());

        Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);
        String runId = JsonPath.using(conf).parse(json).read("$.data.id");
        // This writes into the map passed from execute, which is the same map returned in the
        // running result below.
        executionContext.put(RUN_ID, runId);
        logger.debug("started a run id:[{}]", runId);

        ExternalTaskResult output = ExternalTaskResult.createResponseForRunning("Running", "Started a run with Id [" + runId + "]", 0f, POLLING_INTERVAL, executionContext);
        // The id is exposed as an output parameter right away, before the run finishes.
        output.setOutputParameter(RUN_ID, runId);
        return output;
    }

    /**
     * Only the workspace id is required; message, destroy flag, refresh flag and configuration
     * version are optional.
     */
    private void validateTaskProperties(Map<String, String> taskProperties) {
        if (taskProperties == null) {
            throw new PluginMissingInputException("taskProperties");
        }
        PropertiesValidator.validateMissingProperty(taskProperties, WORKSPACE_ID);
    }

    /**
     * Builds the run document. With workspace id ws-1, message deploy and no other properties, it
     * yields data with type runs, attributes is-destroy false, refresh-only false and message
     * deploy, and relationships holding only workspace with type workspaces and id ws-1. Key order
     * in the output is not fixed, since JSONObject is a map.
     */
    private HttpEntity createRequestPayload(Map<String, String> taskProperties) throws UnsupportedEncodingException {
        JSONObject payload = new JSONObject();
        JSONObject dataObject = new JSONObject();

        String message = taskProperties.get(MESSAGE);
        // parseBoolean gives true only for the text true in any letter case; a missing or other
        // value gives false, so both flags are always sent.
        Boolean isDestroy = Boolean.parseBoolean(taskProperties.get(IS_DESTROY));
        Boolean refreshOnly = Boolean.parseBoolean(taskProperties.get(REFRESH_ONLY));

        JSONObject attributesObject = new JSONObject();
        attributesObject.put("is-destroy", isDestroy);
        attributesObject.put("refresh-only", refreshOnly);
        // A blank message is left out of the attributes rather than sent empty.
        if (StringUtils.isNotBlank(message)) {
            attributesObject.put("message", message);
        }
        dataObject.put("attributes", attributesObject);
        dataObject.put("type", "runs");

        JSONObject relations = new JSONObject();
        String workspaceId = taskProperties.get(WORKSPACE_ID);
        JSONObject workspaceDataObject = new JSONObject();
        JSONObject typeIdObject = new JSONObject();
        typeIdObject.put("type", "workspaces");
        typeIdObject.put("id", workspaceId);
        workspaceDataObject.put("data", typeIdObject);
        relations.put("workspace", workspaceDataObject);

        String configurationVersion = taskProperties.get(CONFIGURATION_VERSION);
        // Without a configuration version the whole relationship is left out, so relationships
        // then holds the workspace alone.
        if (StringUtils.isNotBlank(configurationVersion)) {
            JSONObject configurationVerObject = new JSONObject();
            JSONObject confVerTypeIdObject = new JSONObject();
            confVerTypeIdObject.put("type", "configuration-versions");
            confVerTypeIdObject.put("id", configurationVersion);
            configurationVerObject.put("data", confVerTypeIdObject);
            relations.put("configuration-version", configurationVerObject);
        }
        dataObject.put("relationships", relations);
        payload.put("data", dataObject);

        logger.debug("Request payload for Create Run: [{}]", payload.toString());
        // The UnsupportedEncodingException in the throws clause comes from this StringEntity
        // constructor.
        return new StringEntity(payload.toString());
    }

    /**
     * Joins the base URL, the API prefix and the run-creation path as slash-separated segments;
     * the workspace travels in the body, not in the path.
     */
    private String getPathToCreateRun(String baseUrl) {
        return UriBuilder.fromPath(baseUrl)
                .path(TERRAFORM_API)
                .path(CREATE_RUN)
                .build()
                .toString();
    }

    /**
     * Same joining as the create path, with the run id formatted into GET_RUN.
     */
    private String getPathToGetRun(String baseUrl, String runId) {
        return UriBuilder.fromPath(baseUrl)
                .path(TERRAFORM_API)
                .path(String.format(GET_RUN, runId))
                .build()
                .toString();
    }

    @Override
    public ExternalTaskResult stop(ExternalTaskInputs taskInputs) {
        logger.debug("Stop not implemented");
        return null;
    }
}
