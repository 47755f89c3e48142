/*
 * Converts between bytes, hex strings, and 32-bit or 16-bit integers in either byte order.
 */
package com.elsatix.liansheng.sdk.utils;

/**
 * 字节与十六进制字符串、整数之间的转换
 */
public class DataUtil {

    public static byte[] hexStringToBytes(String hex) {
        // Odd-length input drops its last character, and non-hex pairs throw
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byteToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes as two digits, so -1 becomes FF.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    // 高位在前写入int
    public static void putHHInt(byte[] buf, int value, int offset) {
        for (int i = 0; i < 4; i++) {
            // Unsigned shifts of 24, 16, 8 and 0 pick each byte, so 0x01020304 writes 01 02 03 04.
            buf[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    // 高位在前读取int
    public static int getInt(byte[] buf, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (buf[offset + i] & 0xFF);
        }
        return value;
    }

    // int转低位在前的字节
    public static byte[] toLH(int n) {
        return new byte[]{(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    }

    // 读取低位在前的short
    public static short getLHShort(byte[] buf, int offset) {
        // Bytes 0x34 then 0x12 give 0x1234; the cast keeps only the low 16 bits.
        return (short) ((buf[offset] & 0xFF) | (buf[offset + 1] << 8));
    }
}
