/*
 * Receives POST requests for creating a run and picks the call from the action query parameter,
 * compared case-insensitively: execute and stop go to the CreateRunService, and anything else,
 * including no value, returns a failure result built with the request's execution context.
 */
package com.ca.cdd.terraform_plugin.controllers;

import com.ca.cdd.terraform_plugin.services.CreateRunService;
import com.ca.cdd.terraform_plugin.services.impl.CreateRunServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("create-run")
public class CreateRunController {
    private CreateRunService runService = new CreateRunServiceImpl();

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public ExternalTaskResult execute(@QueryParam("action") String action, ExternalTaskInputs taskInputs) {
        // Execute is sent once to start the run and again for each poll; the service tells the two
        // apart by the run id in the execution context.
        if ("execute".equalsIgnoreCase(action)) {
            return runService.execute(taskInputs);
        } else if ("stop".equalsIgnoreCase(action)) {
            return runService.stop(taskInputs);
        }

        String detailedMessage = String.format("[%s] is not supported for this API as [%s] parameter.", action, "action");
        return ExternalTaskResult.createResponseForFailure("Unknown Action", detailedMessage, taskInputs.getExecutionContext());
    }
}
