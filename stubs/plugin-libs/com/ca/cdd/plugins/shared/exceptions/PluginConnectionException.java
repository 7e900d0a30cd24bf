/* Stand-in for the release-automation plug-ins' shared library, which no registry serves: only what this plug-in calls. */
package com.ca.cdd.plugins.shared.exceptions;

public class PluginConnectionException extends RuntimeException {

    public enum ConnectionErrorReason {
        UNAUTHORIZED("Unauthorized: the server refused the credentials.");

        private final String message;

        ConnectionErrorReason(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
