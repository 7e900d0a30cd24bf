/*
 * Contract for applying a run, with execute and stop each turning task inputs into a task result.
 */
package com.ca.cdd.terraform_plugin.services;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface ApplyRunService {
    ExternalTaskResult execute(ExternalTaskInputs taskInputs);

    ExternalTaskResult stop(ExternalTaskInputs taskInputs);
}
