/* Stand-in for the release-automation plug-ins' shared library, which no registry serves: only what this plug-in calls. */
package com.ca.cdd.plugins.shared.exceptions;

/**
 * A response body that is not a JSON object, or could not be read.
 */
public class PluginNonJsonException extends RuntimeException {
    public PluginNonJsonException(String body) {
        super("Response is not a JSON object: " + body);
    }

    public PluginNonJsonException(Throwable cause) {
        super(cause);
    }
}
