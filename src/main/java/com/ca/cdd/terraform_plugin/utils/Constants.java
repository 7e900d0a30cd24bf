/*
 * Holds the keys and fixed strings the plugin shares across classes. These are the endpoint
 * property keys, the Terraform API path templates and the media type. They also include the task
 * and context keys and the run status names.
 */
package com.ca.cdd.terraform_plugin.utils;

public class Constants {

    public static final String FILTER_KEY = "filter";
    public static final String MAX_RESULTS = "max_results";
    /**
     * URL, TOKEN and ORGANIZATION are the endpoint property keys that Utils.validateEndpoint
     * requires to be non-empty; TOKEN's value is sent as a Bearer token.
     */
    public static final String URL = "url";
    public static final String TOKEN = "token";
    public static final String ORGANIZATION = "organization";
    /**
     * Appended to the base URL before one of the path templates below, which are filled in with
     * String.format: LIST_WORKSPACES takes an organization name, and LIST_CONF_VER and LIST_RUNS
     * take a workspace id.
     */
    public static final String TERRAFORM_API = "/api/v2/";
    public static final String LIST_WORKSPACES = "organizations/%s/workspaces";
    public static final String LIST_CONF_VER = "workspaces/%s/configuration-versions";
    public static final String LIST_RUNS = "workspaces/%s/runs";
    public static final String CREATE_RUN = "runs";
    /**
     * GET_RUN and APPLY_RUN each take one %s argument, while CREATE_RUN takes none.
     */
    public static final String GET_RUN = "runs/%s";
    public static final String APPLY_RUN= "runs/%s/actions/apply";
    /**
     * Sent as the Content-Type header on every GET and POST built by RestClientUtils.
     */
    public static final String APPLICATION_VNDAPI_JSON = "application/vnd.api+json";

    /**
     * Keys read from the task properties and the execution context. The lookups also read
     * WORKSPACE_ID from the plugin service context, so it must match the key the caller puts there.
     */
    public static final String WORKSPACE_ID = "workspaceId";
    public static final String CONFIGURATION_VERSION = "configurationVersion";
    public static final String MESSAGE = "message";
    public static final String IS_DESTROY = "isDestroy";
    public static final String REFRESH_ONLY = "refreshOnly";
    public static final String RUN_ID = "runId";
    public static final String COMMENT = "comment";
    /**
     * Run status strings; CANCELLED and FORCE_CANCELLED hold the single-l spelling "canceled", so
     * matches must use the values, not the constant names.
     */
    public static final String PENDING = "pending";
    public static final String PLAN_QUEUED = "plan_queued";
    public static final String PLANNING = "planning";
    public static final String POLICY_SOFT_FAILED = "policy_soft_failed";
    public static final String DISCARDED = "discarded";
    public static final String ERRORED = "errored";
    public static final String CANCELLED = "canceled";
    public static final String FORCE_CANCELLED = "force_canceled";
    public static final String FETCHING = "fetching";
    public static final String FETCHING_COMPLETED = "fetching_completed";
    public static final String PRE_PLAN_RUNNING = "pre_plan_running";
    public static final String PRE_PLAN_COMPLETED = "pre_plan_completed";
    public static final String QUEUING = "queuing";
    public static final String COST_ESTIMATING = "cost_estimating";
    public static final String POLICY_CHECKING = "policy_checking";
    public static final String POST_PLAN_RUNNING = "post_plan_running";
    public static final String CONFIRMED = "confirmed";
    public static final String APPLY_QUEUED = "apply_queued";
    public static final String QUEUING_APPLY = "queuing_apply";
    public static final String PRE_APPLY_RUNNING = "pre_apply_running";
    public static final String PRE_APPLY_COMPLETED = "pre_apply_completed";
    public static final String APPLYING = "applying";

}
