/*
 * Receives POST requests for applying a run and picks the service call from the action query
 * parameter, compared case-insensitively: execute and stop go to the ApplyRunService, and any
 * other value, a missing one included, returns a failure result carrying the request's execution
 * context.
 */
package com.ca.cdd.terraform_plugin.controllers;

import com.ca.cdd.terraform_plugin.services.ApplyRunService;
import com.ca.cdd.terraform_plugin.services.impl.ApplyRunServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

@Path("apply-run")
public class ApplyRunController {
    private ApplyRunService applyService = new ApplyRunServiceImpl();

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public ExternalTaskResult execute(@QueryParam("action") String action, ExternalTaskInputs taskInputs) {
        if ("execute".equalsIgnoreCase(action)) {
            return applyService.execute(taskInputs);
        } else if ("stop".equalsIgnoreCase(action)) {
            return applyService.stop(taskInputs);
        }

        // A missing action formats as [null] in this message.
        String detailedMessage = String.format("[%s] is not supported for this API as [%s] parameter.", action, "action");
        return ExternalTaskResult.createResponseForFailure("Unknown Action", detailedMessage, taskInputs.getExecutionContext());
    }
}
