/* Stand-in for the release-automation server's DTO library, which no registry serves: only what this plug-in calls. */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.Map;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class ConnectivityInput {
    private Map<String, String> endPointProperties;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }
}
