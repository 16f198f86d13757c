/*
 * Reads build settings once from local.properties in the working directory into a lazily created
 * singleton, and returns them through typed getters, each with a default. OPTIONAL_MODULE is a
 * comma-separated list. pluginOptional, normalOptional and allOptional each split it the same way
 * and skip empty entries. The first two split the list by whether an entry is share or union, and
 * allOptional keeps every entry.
 */
package com.bytedance.ttgame;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class LocalProperties {
    /**
     * Created on the first call to inst() and kept from then on, so every caller reads the same
     * loaded Properties.
     */
    private static LocalProperties sInstance;
    private Properties properties;
    private static final List<String> PLUGIN_OPTIONAL = Arrays.asList("share", "union");

    public static LocalProperties inst() {
        if (sInstance == null) {
            synchronized (LocalProperties.class) {
                if (sInstance == null) {
                    sInstance = new LocalProperties();
                }
            }
        }
        return sInstance;
    }

    private LocalProperties() {
        properties = new Properties();
        // A missing or unreadable file leaves properties empty, so every getter then returns its
        // default. The file is closed once read, or on an error.
        try (FileInputStream in = new FileInputStream(new File("local.properties"))) {
            properties.load(in);
        } catch (IOException e) {
        }
    }

    public String versionName() {
        return properties.getProperty("VERSION_NAME","1.0.0");
    }

    public int versionCode() {
        // A missing key yields 1, but a value that is not a decimal integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(properties.getProperty("VERSION_CODE","1"));
    }

    public String sdkVersion() {
        return properties.getProperty("SDK_VERSION","1.0.0.0");
    }

    public boolean isPlugin() {
        // Only the exact text "false" turns this off; any other value, including "False" or an
        // empty value, reads as true.
        return !properties.getProperty("IS_PLUGIN","true").equals("false");
    }

    public boolean enableUnity() {
        return !properties.getProperty("ENABLE_UNITY","true").equals("false");
    }

    public List<String> pluginOptional() {
        List<String> result = new ArrayList<>();
        // For "share,ads,,union" the split gives share, ads, an empty entry and union; the empty
        // one is skipped, so the result is [share, union]. An unset key splits to one empty entry
        // and returns an empty list.
        String[] options = properties.getProperty("OPTIONAL_MODULE","").split(",");
        for (String option : options) {
            if (!"".equals(option)) {
                if (PLUGIN_OPTIONAL.contains(option)) {
                    result.add(option);
                }
            }
        }
        return result;
    }

    public List<String> normalOptional() {
        List<String> result = new ArrayList<>();
        String[] options = properties.getProperty("OPTIONAL_MODULE","").split(",");
        for (String option : options) {
            if (!"".equals(option)) {
                // The same input "share,ads,,union" gives [ads] here. Entries are not trimmed, so
                // " union" with a leading space counts as a normal module.
                if (!PLUGIN_OPTIONAL.contains(option)) {
                    result.add(option);
                }
            }
        }
        return result;
    }

    public List<String> allOptional() {
        List<String> result = new ArrayList<>();
        String[] options = properties.getProperty("OPTIONAL_MODULE","").split(",");
        for (String option : options) {
            if (!"".equals(option)) {
                result.add(option);
            }
        }
        return result;
    }
}
