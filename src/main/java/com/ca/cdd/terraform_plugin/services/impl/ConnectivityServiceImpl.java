/*
 * Tests an endpoint by validating its properties and sending a GET that lists the organization's
 * workspaces; a call that returns without throwing counts as success, and any exception becomes a
 * false result with a message. The response body is not inspected.
 */
package com.ca.cdd.terraform_plugin.services.impl;

import static com.ca.cdd.terraform_plugin.utils.Constants.LIST_WORKSPACES;
import static com.ca.cdd.terraform_plugin.utils.Constants.ORGANIZATION;
import static com.ca.cdd.terraform_plugin.utils.Constants.TERRAFORM_API;
import static com.ca.cdd.terraform_plugin.utils.Constants.URL;

import com.ca.cdd.terraform_plugin.services.ConnectivityService;
import com.ca.cdd.terraform_plugin.utils.RestClientUtils;
import com.ca.cdd.terraform_plugin.utils.Utils;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.net.UnknownHostException;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityServiceImpl implements ConnectivityService {
    private static final Logger logger = LoggerFactory.getLogger(ConnectivityServiceImpl.class);

    @Override
    public ConnectivityResult testConnectivity(ConnectivityInput connectivityInput) {
        logger.info("start connectivity test");
        Map<String, String> endpointProperties = connectivityInput.getEndPointProperties();
        // Validation sits outside the try, so invalid endpoint properties throw out of
        // testConnectivity instead of producing a false result.
        Utils.validateEndpoint(endpointProperties);

        String baseUrl = endpointProperties.get(URL);
        String organizationName = endpointProperties.get(ORGANIZATION);
        try {
            // The probe path combines the base URL with the organization name, so both values take
            // part in the test.
            String path = getPathToConnectivityTest(baseUrl, organizationName);
            RestClientUtils.execGetRequest(endpointProperties, path);
            logger.debug("Connectivity test success");

            return new ConnectivityResult(true, "Success");
        } catch (UnknownHostException ex) {
            logger.error("Connectivity test failure, error: {}", ex.getMessage(), ex);
            String msg = String.format("Failed to connect to [%s].Error Message: [%s].", baseUrl, ex.getLocalizedMessage());
            return new ConnectivityResult(false, msg);
        } catch (Exception e) {
            logger.error("Connectivity test failure, error: {}", e.getMessage(), e);
            return new ConnectivityResult(false, String.format("Failed to connect: %s", e.getMessage()));
        }
    }

    /**
     * UriBuilder joins the base URL, the API prefix and the organization's workspace-list path as
     * slash-separated segments.
     */
    private String getPathToConnectivityTest(String url, String organizationName) {
        return UriBuilder.fromPath(url)
                .path(TERRAFORM_API)
                .path(String.format(LIST_WORKSPACES, organizationName))
                .build()
                .toString();
    }
}
