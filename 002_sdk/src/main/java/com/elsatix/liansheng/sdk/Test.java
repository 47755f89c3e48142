/*
 * Manual driver for the SDK: it registers a callback that only logs each event, connects
 * synchronously to a host and port read from the ls.host and ls.port system properties with
 * built-in fallbacks, and sends two TAL600 screen updates over the returned channel.
 */
package com.elsatix.liansheng.sdk;

import com.elsatix.liansheng.sdk.callback.SDKCallback;
import com.elsatix.liansheng.sdk.enums.LEDLightMode;
import com.elsatix.liansheng.sdk.enums.LightMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test {
    private static final Logger log = LoggerFactory.getLogger(Test.class);

    /**
     * Every method just logs its arguments at info level and sends nothing back, so button
     * presses, alarms and voltage reports are observed but not answered.
     */
    static class SDKCallbackImpl implements SDKCallback {

        @Override
        public void connectCallback(String channelId, String ip, int port) {
            log.info("connectCallback：{} {} {}", channelId, ip, port);
        }

        @Override
        public void disconnectCallback(String channelId, String ip, int port) {
            log.info("disconnectCallback：{} {} {}", channelId, ip, port);
        }

        @Override
        public void pushButtonCallback(String channelId, byte labelAddr, LightMode lightMode, short num) {
            log.info("pushButtonCallback：{} {} {} {}", channelId, labelAddr, lightMode, num);
        }

        @Override
        public void pushButtonTAL600Callback(String channelId, byte labelAddr, LightMode lightMode, int num,
                                             LEDLightMode ledLightModel_Special1, byte charIndex_SpecialLED1,
                                             LEDLightMode ledLightModel_Special2, byte charIndex_SpecialLED2,
                                             LEDLightMode ledLightModel_Special3, byte charIndex_SpecialLED3) {
            log.info("pushButtonTAL600Callback：{} {} {} {} {} {} {} {} {} {}",
                    channelId, labelAddr, lightMode, num, ledLightModel_Special1, charIndex_SpecialLED1,
                    ledLightModel_Special2, charIndex_SpecialLED2, ledLightModel_Special3, charIndex_SpecialLED3
            );
        }

        @Override
        public void batteryLowCallback(String channelId, byte labelAddr, float voltage) {
            log.info("batteryLowCallback：{} {} {}", channelId, labelAddr, voltage);
        }

        @Override
        public void getVoltageCallback(String channelId, float voltage) {
            log.info("getVoltageCallback：{} {}", channelId, voltage);
        }

        @Override
        public void setupVTHCallback(String channelId, byte code) {
            log.info("setupVTHCallback：{} {}", channelId, code);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        LSSdkApi.setCallback(new SDKCallbackImpl());

        // Integer.getInteger reads the ls.port system property and falls back to 4001; the
        // connection attempt waits at most 3000 ms for the channel id.
        String channelId = LSSdkApi.startClientSync(System.getProperty("ls.host", "192.168.224.53"), Integer.getInteger("ls.port", 4001), 3000L);

        // Both calls pass a null timeout, so each blocks up to 3000 ms waiting for label 1, then
        // label 2, to answer; the boolean results are discarded.
        LSSdkApi.updateTagScreen_TAL600(channelId, (byte) 1,  LightMode.RED, 1000, LEDLightMode.YELLOW, (byte) 7, LEDLightMode.RED, (byte) 5, LEDLightMode.RED, (byte) 7, null);
        LSSdkApi.updateTagScreen_TAL600(channelId, (byte) 2,  LightMode.GREEN, 9527, LEDLightMode.YELLOW, (byte) 7, LEDLightMode.RED, (byte) 7, LEDLightMode.RED, (byte) 5, null);

    }
}
