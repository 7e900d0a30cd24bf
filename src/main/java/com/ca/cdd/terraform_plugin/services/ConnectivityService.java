/*
 * Contract that tests endpoint settings against the server and returns a connectivity result.
 */
package com.ca.cdd.terraform_plugin.services;

import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

public interface ConnectivityService {
    ConnectivityResult testConnectivity(ConnectivityInput connectivityInput);
}
