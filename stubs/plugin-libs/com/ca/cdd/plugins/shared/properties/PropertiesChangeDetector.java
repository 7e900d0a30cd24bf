/* Stand-in for the release-automation plug-ins' shared library, which no registry serves: only what this plug-in calls. */
package com.ca.cdd.plugins.shared.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the settings file named by the system property {@value #SETTINGS_FILE_PROPERTY}, hands it
 * to each handler, then checks the file every second and hands it on again when it changes. No
 * property or no file: the handlers get no properties.
 */
public final class PropertiesChangeDetector {
    public static final String SETTINGS_FILE_PROPERTY = "cdd.plugins.settings.file";

    private static final Logger logger = LoggerFactory.getLogger(PropertiesChangeDetector.class);
    private static final List<BasePropertiesHolder> handlers = new CopyOnWriteArrayList<>();

    private PropertiesChangeDetector() {
    }

    public static void addHandler(BasePropertiesHolder handler) {
        handlers.add(handler);
    }

    public static void init() {
        String fileName = System.getProperty(SETTINGS_FILE_PROPERTY);
        if (fileName == null) {
            logger.info("No [{}] system property: no settings loaded", SETTINGS_FILE_PROPERTY);
            return;
        }
        File file = new File(fileName);
        long loaded = load(file);
        Thread watcher = new Thread(() -> {
            long seen = loaded;
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                if (file.lastModified() != seen) {
                    seen = load(file);
                }
            }
        }, "settings-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Reads the file and hands it to every handler; returns the modification time it read.
     */
    private static long load(File file) {
        long modified = file.lastModified();
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                logger.error("Cannot read settings file [{}]: {}", file, e.getMessage());
            }
        }
        logger.info("Settings from [{}]: {}", file, properties);
        handlers.forEach(handler -> handler.setProperties(properties));
        return modified;
    }
}
