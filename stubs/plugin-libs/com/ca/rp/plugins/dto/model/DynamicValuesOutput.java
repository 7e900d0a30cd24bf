/* Stand-in for the release-automation server's DTO library, which no registry serves: only what this plug-in calls. */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.List;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class DynamicValuesOutput {
    private final List<SerializablePair> values;
    private final int totalCount;

    public DynamicValuesOutput(List<SerializablePair> values, int totalCount) {
        this.values = values;
        this.totalCount = totalCount;
    }
}
