/*
 * Servlet context listener that sets up the shared settings properties when the web application
 * starts. It registers the shared properties holder with the change detector and then calls init.
 * RestClientUtils later reads its HTTP timeouts from that holder.
 */
package com.ca.cdd.terraform_plugin.utils;

import com.ca.cdd.plugins.shared.properties.BasePropertiesHolder;
import com.ca.cdd.plugins.shared.properties.PropertiesChangeDetector;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationStartUp implements ServletContextListener {
    private static Logger logger = LoggerFactory.getLogger(ConfigurationStartUp.class);

    public ConfigurationStartUp() {
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        logger.info("Context initialized - start loading setting properties");
        // The holder is registered before init, so it is already attached when the detector first
        // runs.
        PropertiesChangeDetector.addHandler(BasePropertiesHolder.getInstance());
        PropertiesChangeDetector.init();
        logger.info("Context initialized - finished loading setting properties");
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {

    }
}
