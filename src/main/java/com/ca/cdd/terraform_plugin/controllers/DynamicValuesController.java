/*
 * Serves three POST lookups under dynamic-values, for workspaces, configuration versions and runs,
 * each passing the input body, a filter and a result limit to the matching DynamicValuesService
 * method and returning its output as is. Any exception from the service is declared and left to
 * the web framework to turn into a response.
 */
package com.ca.cdd.terraform_plugin.controllers;

import static com.ca.cdd.terraform_plugin.utils.Constants.FILTER_KEY;
import static com.ca.cdd.terraform_plugin.utils.Constants.MAX_RESULTS;

import com.ca.cdd.terraform_plugin.services.DynamicValuesService;
import com.ca.cdd.terraform_plugin.services.impl.DynamicValuesServiceImpl;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("dynamic-values")
public class DynamicValuesController {
    private DynamicValuesService dynamicValuesService = new DynamicValuesServiceImpl();

    /**
     * The filter defaults to an empty string, so the service gets a non-null value when the query
     * parameter is absent; maxResult is a primitive int with no default, so JAX-RS passes 0 when
     * it is absent.
     */
    @POST
    @Path("/workspaces")
    @Consumes("application/json")
    @Produces("application/json")
    public DynamicValuesOutput getWorkspaces(DynamicValuesInput dynamicValuesInput,
                                             @DefaultValue("") @QueryParam(FILTER_KEY) String filter,
                                             @QueryParam(MAX_RESULTS) int maxResult) throws Exception {
        return dynamicValuesService.getWorkspaces(dynamicValuesInput, filter, maxResult);
    }

    @POST
    @Path("/configurationVersions")
    @Consumes("application/json")
    @Produces("application/json")
    public DynamicValuesOutput getConfigurationVersions(DynamicValuesInput dynamicValuesInput,
                                                        @DefaultValue("") @QueryParam(FILTER_KEY) String filter,
                                                        @QueryParam(MAX_RESULTS) int maxResult) throws Exception {

        return dynamicValuesService.getConfigurationVersions(dynamicValuesInput, filter, maxResult);
    }

    @POST
    @Path("/runId")
    @Consumes("application/json")
    @Produces("application/json")
    public DynamicValuesOutput getRunId(DynamicValuesInput dynamicValuesInput,
                                        @DefaultValue("") @QueryParam(FILTER_KEY) String filter,
                                        @QueryParam(MAX_RESULTS) int maxResult) throws Exception {
        // The runId path is served by getRuns, so the path name and the service method name
        // differ.
        return dynamicValuesService.getRuns(dynamicValuesInput, filter, maxResult);
    }
}
