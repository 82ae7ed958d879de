/*
 * Shared constants: bit flags for the initial setup steps, a fixed list of ISO 3166-1 country
 * codes, and build metadata read from BuildConfig.
 */
package com.prilevik.tobservice;

import java.util.Arrays;
import java.util.List;

public class Constants {
    /**
     * Each setup flag is a distinct single bit, so several can be OR-ed into one int mask and
     * tested with AND; for example, handle connection teaching plus language selection gives 1 | 4
     * = 5.
     */
    public static final int INIT_SETTING_HANDLE_CONNECTION_TEACHING = (1 << 0);
    public static final int INIT_SETTING_TRIGGER_KEY_TEACHING = (1 << 1);
    public static final int INIT_SETTING_SELECT_LANGUAGE = (1 << 2);
    public static final int INIT_SETTING_SELECT_COUNTRY = (1 << 3);
    public static final int INIT_SETTING_WIFI_SETTING = (1 << 4);
    public static final int INIT_SETTING_QUICK_SETTING = (1 << 5);
    /**
     * 海外国家代码列表
     * ISO 3166-1
     * */
    public static List<String> OVERSEA_COUNTRY_CODE = Arrays.asList(
            "GB", "FR", "DE", "IL", "IT","JP",
            "KR", "NL", "SG", "ES", "TR", "MY",
            "AT", "BE", "BG", "HR", "CZ", "DK",
            "EE", "FI", "GR", "HU", "IE", "LV",
            "LT", "LU", "MT", "PL", "PT", "RO",
            "SK", "SI", "SE", "LI", "IS", "NO",
            "CH", "AD", "SM", "VA", "MC","US",
            "CA", "NZ", "AU"
    );

    /**
     * These are copied from BuildConfig once, when the class is initialised, and stay fixed unless
     * reassigned.
     */
    public static String LAST_COMMIT_ID = BuildConfig.lastCommitId;

    public static String RELEASE_TIME = BuildConfig.releaseTime;
}
