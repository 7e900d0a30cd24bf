/* Stand-in for the release-automation server's DTO library, which no registry serves: only what this plug-in calls. */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.Map;

/**
 * A task request as the server posts it: the endpoint's properties, the task's properties and the
 * execution context handed back from the previous call of the same task.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ExternalTaskInputs {
    private Map<String, String> endPointProperties;
    private Map<String, String> taskProperties;
    private Map<String, String> executionContext;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }
}
