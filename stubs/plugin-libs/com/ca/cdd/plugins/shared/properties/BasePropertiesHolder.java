/* Stand-in for the release-automation plug-ins' shared library, which no registry serves: only what this plug-in calls. */
package com.ca.cdd.plugins.shared.properties;

import java.util.Properties;

/**
 * The plug-in's settings, as PropertiesChangeDetector last read them from the settings file.
 */
public class BasePropertiesHolder {
    private static final BasePropertiesHolder INSTANCE = new BasePropertiesHolder();

    private volatile Properties properties = new Properties();

    public static BasePropertiesHolder getInstance() {
        return INSTANCE;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    void setProperties(Properties properties) {
        this.properties = properties;
    }
}
