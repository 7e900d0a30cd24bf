/* Stand-in for the release-automation server's DTO library, which no registry serves: only what this plug-in calls. */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One option: the label shown and the value stored.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class SerializablePair implements Serializable {
    private final String label;
    private final String value;

    @JsonCreator
    public SerializablePair(@JsonProperty("label") String label, @JsonProperty("value") String value) {
        this.label = label;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
