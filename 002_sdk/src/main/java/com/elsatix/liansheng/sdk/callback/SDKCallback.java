package com.elsatix.liansheng.sdk.callback;

import com.elsatix.liansheng.sdk.enums.LEDLightMode;
import com.elsatix.liansheng.sdk.enums.LightMode;

/**
 * 标签回调接口
 */
public interface SDKCallback {

    /**
     * 连接回调
     */
    void connectCallback(String channelId, String ip, int port);

    /**
     * 断开连接回调
     */
    void disconnectCallback(String channelId, String ip, int port);

    /**
     * 按键回调
     */
    void pushButtonCallback(String channelId, byte labelAddr, LightMode lightMode, short num);

    /**
     * TAL600标签的按键回调
     */
    void pushButtonTAL600Callback(String channelId, byte labelAddr, LightMode lightMode, int num,
                                  LEDLightMode ledLightModel_Special1, byte charIndex_SpecialLED1,
                                  LEDLightMode ledLightModel_Special2, byte charIndex_SpecialLED2,
                                  LEDLightMode ledLightModel_Special3, byte charIndex_SpecialLED3);

    /**
     * 低电压报警回调，电压单位为伏
     */
    void batteryLowCallback(String channelId, byte labelAddr, float voltage);

    /**
     * 获取电压回调
     */
    void getVoltageCallback(String channelId, float voltage);

    /**
     * 设置电压阈值的回调
     */
    void setupVTHCallback(String channelId, byte code);
}
