/* Stand-in for the release-automation plug-ins' shared library, which no registry serves: only what this plug-in calls. */
package com.ca.cdd.plugins.shared.exceptions;

/**
 * A required input is absent or blank; the message names it.
 */
public class PluginMissingInputException extends RuntimeException {
    public PluginMissingInputException(String inputName) {
        super(String.format("Missing required input [%s].", inputName));
    }
}
