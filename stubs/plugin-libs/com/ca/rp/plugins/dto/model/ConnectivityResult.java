/* Stand-in for the release-automation server's DTO library, which no registry serves: only what this plug-in calls. */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ConnectivityResult {
    private final boolean success;
    private final String message;

    public ConnectivityResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
