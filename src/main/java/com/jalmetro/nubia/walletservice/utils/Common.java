/*
 * Holds process-wide mutable state with no locking: every field is null until something writes it,
 * and each write replaces the value for all later readers, including later tests.
 */
package com.jalmetro.nubia.walletservice.utils;

/**
 * Values shared by the library's requests. SEID, CPLC, CIN and IIN are read from the eSE by
 * SeInfoUtils; the device fields and streamUrl (the TSM server's address) are set by the calling app.
 */
public class Common {
    public static String seid;
    public static String cplc;
    public static String cin;
    public static String iin;

    public static String imei;
    public static String hash;
    public static String packageName;
    public static String clientVersion;
    public static String appletVersion;

    public static String streamUrl;
}
