/*
 * Holds two shared constants: a numeric storage permission tag and the log tag string.
 */
package com.elvato.plugin;

public class Constants {
    public static final int PERMISSION_STORAGE_TAG = 255;
    public final static String LOG_TAG = "ElvaToPlugin";
}
