/*
 * Contract for listing selectable workspaces, configuration versions and runs, each narrowed by a
 * filter string and a result limit; every method may throw any checked exception, which callers
 * must pass on or handle.
 */
package com.ca.cdd.terraform_plugin.services;

import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

public interface DynamicValuesService {
    DynamicValuesOutput getWorkspaces(DynamicValuesInput dynamicValuesInput, String filter, int maxResult)
            throws Exception;

    DynamicValuesOutput getConfigurationVersions(DynamicValuesInput dynamicValuesInput, String filter, int maxResult)
            throws Exception;

    DynamicValuesOutput getRuns(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception;
}
