/*
 * Keeps key/value settings in the config.props file from Utils.getWorkingFile, loaded once when
 * the single instance is first requested. Each saveSetting updates memory and rewrites the whole
 * file at once, while getSetting reads only from memory. The public constants are the keys used
 * for settings.
 */
package com.cyratix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Persistent properties
 */
public class ConfigProps {
    public static final String GPLAY_USERNAME = "gplay_username";
    public static final String GPLAY_DEVICE_ID = "gplay_device_id";
    public static final String FS_ANDROID_PATH = "fs_android_path";
    public static final String FS_IOS_PATH = "fs_ios_path";
    public static final String AAPT_PATH = "aapt_path";
    private static ConfigProps mInstance = null;
    private final Properties mProps;
    private final File mConfigFile;

    /**
     * Private constructor
     *
     * @param configFile
     */
    private ConfigProps(File configFile) {
        mProps = new Properties();
        mConfigFile = configFile;
        InputStream is = null;
        try {
            // A missing file is not an error: settings start empty, and the file is created on the
            // first save.
            if (mConfigFile.exists()) {
                is = new FileInputStream(mConfigFile);
                mProps.load(is);
            }
        } catch (IOException e) {
            // Read errors are rethrown unchecked, so getInstance fails instead of returning a
            // partly loaded instance.
            throw new RuntimeException(e);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Singleton getter
     *
     * @return property instance
     */
    public static ConfigProps getInstance() {
        // Created on the first call; every later call returns the same object.
        if (null == mInstance) {
            mInstance = new ConfigProps(Utils.getWorkingFile("config.props"));
        }
        return mInstance;
    }

    /**
     * Persist setting to disk
     *
     * @param key   key
     * @param value value
     */
    public void saveSetting(String key, String value) {
        this.mProps.setProperty(key, value);
        persist();
    }

    /**
     * Get a setting
     *
     * @param key  key
     * @param def specify a default value
     * @return the value
     */
    public String getSetting(String key, String def) {
        // Returns def when the key was never loaded or saved. For example, getSetting(AAPT_PATH,
        // null) gives null until a path is saved.
        return mProps.getProperty(key, def);
    }

    /**
     * Write to disk
     */
    private void persist() {
        OutputStream os = null;
        try {
            // Opening the stream empties the file, so it is rewritten with every stored property,
            // not just the changed one.
            os = new FileOutputStream(mConfigFile);
            mProps.store(os, null);
        } catch (IOException e) {
            // A write error reaches the caller of saveSetting as a RuntimeException, after the new
            // value has already been set in memory.
            throw new RuntimeException(e);
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
