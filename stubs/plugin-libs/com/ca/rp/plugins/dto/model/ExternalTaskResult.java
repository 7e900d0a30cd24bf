/* Stand-in for the release-automation server's DTO library, which no registry serves: only what this plug-in calls. */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.HashMap;
import java.util.Map;

/**
 * A task's answer. "running" asks the server to call again after delay milliseconds with
 * executionContext; "finished" and "failed" end the task.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ExternalTaskResult {
    private String state;
    private String message;
    private String detailedMessage;
    private float progress;
    private long delay;
    private Map<String, String> executionContext;
    private final Map<String, String> outputParameters = new HashMap<>();

    private ExternalTaskResult(String state, String message, String detailedMessage) {
        this.state = state;
        this.message = message;
        this.detailedMessage = detailedMessage;
    }

    public static ExternalTaskResult createResponseForFinished(String message, String detailedMessage) {
        return new ExternalTaskResult("finished", message, detailedMessage);
    }

    public static ExternalTaskResult createResponseForFailure(String message, String detailedMessage) {
        return new ExternalTaskResult("failed", message, detailedMessage);
    }

    public static ExternalTaskResult createResponseForFailure(String message, String detailedMessage,
                                                              Map<String, String> executionContext) {
        ExternalTaskResult result = createResponseForFailure(message, detailedMessage);
        result.executionContext = executionContext;
        return result;
    }

    public static ExternalTaskResult createResponseForRunning(String message, String detailedMessage, float progress,
                                                              long delay, Map<String, String> executionContext) {
        ExternalTaskResult result = new ExternalTaskResult("running", message, detailedMessage);
        result.progress = progress;
        result.delay = delay;
        result.executionContext = executionContext;
        return result;
    }

    public void setOutputParameter(String name, String value) {
        outputParameters.put(name, value);
    }
}
