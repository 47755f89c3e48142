/*
 * Lists main-light colours with codes 0 to 3 and display titles, which can be looked up by code or
 * by declaration position.
 */
package com.elsatix.liansheng.sdk.enums;

/**
 * 标签主灯模式，color 为指令中 content[3] 的值
 */
public enum LightMode {
    TUNEOFF(0x00, "灭灯"),
    RED(0x01, "红色"),
    GREEN(0x02, "绿色"),
    YELLOW(0x03, "黄色");

    public final int color;

    public final String title;

    LightMode(int color, String title) {
        this.color = color;
        this.title = title;
    }

    public static LightMode byColor(int color) {
        for (LightMode lightMode : values()) {
            if (lightMode.color == color) {
                return lightMode;
            }
        }
        // No constant has this code, so the caller gets null rather than an exception.
        return null;
    }

    public static LightMode byOrdinal(int ordinal) {
        return values()[ordinal];
    }
}
