/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.ca.cdd.terraform_plugin.exceptions;

public class InvalidInputException extends RuntimeException {
    public InvalidInputException(String message) {
        super(message);
    }
}
