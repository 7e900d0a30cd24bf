/* Stand-in for the release-automation server's DTO library, which no registry serves: only what this plug-in calls. */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.Map;

/**
 * An option lookup: the endpoint's properties and the values already chosen on the form, keyed by
 * field name.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class DynamicValuesInput {
    private Map<String, String> endPointProperties;
    private Map<String, SerializablePair> pluginServiceContext;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, SerializablePair> getPluginServiceContext() {
        return pluginServiceContext;
    }
}
