package com.ca.cdd.terraform_plugin.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Terraform Cloud JSON:API error body, {"errors":[{"status":"404","title":"not found"}]}. Each
 * error is kept as its members, so the list prints as [{status=404, title=not found}].
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorMessage {
    private List<Map<String, Object>> errors = new ArrayList<>();

    public List<Map<String, Object>> getErrors() {
        return errors;
    }

    public void setErrors(List<Map<String, Object>> errors) {
        this.errors = errors;
    }
}
