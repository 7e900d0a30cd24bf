/* Stand-in for the release-automation plug-ins' shared library, which no registry serves: only what this plug-in calls. */
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class PropertiesValidator {

    private PropertiesValidator() {
    }

    /**
     * Throws PluginMissingInputException naming the entry when it is absent or blank.
     */
    public static void validateMissingProperty(Map<String, String> properties, String name) {
        if (StringUtils.isBlank(properties.get(name))) {
            throw new PluginMissingInputException(name);
        }
    }
}
