/* Stand-in for the release-automation plug-ins' shared library, which no registry serves: only what this plug-in calls. */
package com.ca.cdd.plugins.shared.utils;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.List;
import java.util.stream.Collectors;

public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * The values at jsonPath in json (a parsed Map/List tree), each cast to type. A path that is
     * absent gives defaultValue.
     */
    public static <T> List<T> listFromJson(Object json, String jsonPath, List<T> defaultValue, Class<T> type) {
        try {
            List<?> values = JsonPath.read(json, jsonPath);
            return values.stream().map(type::cast).collect(Collectors.toList());
        } catch (PathNotFoundException e) {
            return defaultValue;
        }
    }
}
