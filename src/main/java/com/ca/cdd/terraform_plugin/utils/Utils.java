/*
 * Checks that the endpoint properties carry a non-empty URL, token and organization, and throws
 * InvalidInputException naming the first one that fails. A null or empty map fails before any key
 * is read. RestClientUtils.getClient calls it before every request.
 */
package com.ca.cdd.terraform_plugin.utils;

import static com.ca.cdd.terraform_plugin.utils.Constants.ORGANIZATION;
import static com.ca.cdd.terraform_plugin.utils.Constants.TOKEN;
import static com.ca.cdd.terraform_plugin.utils.Constants.URL;

import com.ca.cdd.terraform_plugin.exceptions.InvalidInputException;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class Utils {

    public static void validateEndpoint(Map<String, String> endPointProperties) {
        if (MapUtils.isEmpty(endPointProperties)) {
            throw new InvalidInputException("Endpoint properties are empty");
        }

        String url = endPointProperties.get(URL);
        if (StringUtils.isEmpty(url)) {
            throw new InvalidInputException("Url is empty");
        }

        String token = endPointProperties.get(TOKEN);
        if (StringUtils.isEmpty(token)) {
            throw new InvalidInputException("Token is empty");
        }

        String organization = endPointProperties.get(ORGANIZATION);
        if (StringUtils.isEmpty(organization)) {
            throw new InvalidInputException("Organization is empty");
        }
    }
}
