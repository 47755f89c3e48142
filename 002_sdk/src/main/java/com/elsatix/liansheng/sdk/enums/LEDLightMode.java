/*
 * Maps each LED colour to a value using only a byte's top two bits.
 */
package com.elsatix.liansheng.sdk.enums;

/**
 * TAL600特殊LED模式，color 为字节的高两位，其余为字符序号
 */
public enum LEDLightMode {
    TRUNOFF(0x00),
    RED(0x40),
    GREEN(0x80),
    YELLOW(0xC0);

    public final int color;

    LEDLightMode(int color) {
        this.color = color;
    }

    /**
     * Ordinals outside 0 to 3 throw ArrayIndexOutOfBoundsException.
     */
    public static LEDLightMode byOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
