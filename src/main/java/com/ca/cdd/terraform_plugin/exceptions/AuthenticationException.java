/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.ca.cdd.terraform_plugin.exceptions;

public class AuthenticationException extends RuntimeException {

    public AuthenticationException(String message) {
        super(message);
    }
}
