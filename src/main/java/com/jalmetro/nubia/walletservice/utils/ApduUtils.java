/*
 * Converts between bytes and hex text and builds the fixed SELECT and GET DATA commands by parsing
 * hex constants, so each call returns a new array the caller may change.
 */
package com.jalmetro.nubia.walletservice.utils;

/**
 * Hex conversion and the command APDUs that read the eSE's common data.
 */
public class ApduUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits a byte; null for null.
     */
    public static String bytesToHexString(byte[] src) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(src.length * 2);
        for (byte b : src) {
            // The masks drop sign extension: byte 0x9F is -97, and -97 >> 4 is -7, and -7 & 0x0F
            // is 9, giving '9'; the low nibble F gives 'f', so the pair is "9f".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Reads hex digits of either case, two a byte.
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd-length string silently drops its last digit, and a null string throws
        // NullPointerException.
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // A non-hex pair throws NumberFormatException; "FF" parses to 255 and the cast turns
            // it into byte -1.
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    // SELECT the GlobalPlatform Issuer Security Domain
    public static byte[] Select_ISD() {
        return hexStringToBytes("00A4040008A000000151000000");
    }

    // GET DATA CPLC (tag 9F7F): 9F7F 2A, 42 bytes, SW
    public static byte[] Get_Seid() {
        return hexStringToBytes("80CA9F7F00");
    }

    // GET DATA tag 45: Card Image Number
    public static byte[] Get_Cin() {
        return hexStringToBytes("80CA004500");
    }

    // GET DATA tag 42: Issuer Identification Number
    public static byte[] Get_Iin() {
        return hexStringToBytes("80CA004200");
    }
}
