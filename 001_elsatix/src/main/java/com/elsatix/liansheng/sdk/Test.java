/*
 * Runs a manual exercise of the SDK: it registers a callback that only logs each event, opens one
 * synchronous client connection, and then repeatedly pushes TAL600 tag-screen updates over the
 * returned channel id. setCallback is called before the connect, so the handler is already in
 * place for any event raised during or after connecting.
 */
package com.elsatix.liansheng.sdk;

import com.elsatix.liansheng.sdk.callback.SDKCallback;
import com.elsatix.liansheng.sdk.enums.LEDLightMode;
import com.elsatix.liansheng.sdk.enums.LightMode;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Test {
    private static final Logger log = LoggerFactory.getLogger(Test.class);

    /**
     * Each override only writes its arguments to the log at info level, keeping no state and
     * sending no reply, so events can be watched while the loop in main runs.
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
        public void pushButtonTAL600Callback(String channelId, byte labelAddr, LightMode lightMode, int num, LEDLightMode ledLightModel_Special1, byte charIndex_SpecialLED1, LEDLightMode ledLightModel_Special2, byte charIndex_SpecialLED2, LEDLightMode ledLightModel_Special3, byte charIndex_SpecialLED3) {
            log.info("pushButtonTAL600Callback：{} {} {} {} {} {} {} {} {} {}", channelId, labelAddr, lightMode, num, ledLightModel_Special1, charIndex_SpecialLED1, ledLightModel_Special2, charIndex_SpecialLED2, ledLightModel_Special3, charIndex_SpecialLED3);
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
        // Host and port come from the ls.host and ls.port system properties, for example
        // -Dls.port=5000. Integer.getInteger falls back to 4001 when the port property is unset or
        // not a number.
        String host = System.getProperty("ls.host", "192.168.224.53");
        // Blocks for up to 3000 ms until the channel is registered. The returned id is the handle
        // for every later update, and any exception ends main before the loop starts.
        String channelId = LSSdkApi.startClientSync(host, Integer.getInteger("ls.port", 4001), 3000L);
        for (int i = 0; i < 999; i++) {
            // i % 4 cycles the mode through ordinals 0 to 3, so i = 5 picks ordinal 1.
            LightMode lm = LightMode.byOrdinal(i % 4);
            // Label 0x01 gets fixed content, value 80 and RED for char indexes 1, 2 and 3, so only
            // its mode changes on each pass.
            LSSdkApi.updateTagScreen_TAL600(channelId, (byte) 0x01, lm, 80, LEDLightMode.RED, (byte) 1, LEDLightMode.RED, (byte) 2, LEDLightMode.RED, (byte) 3, 3000L);
            // Label 0x02 varies every field with i: at i = 7 the value is 7, the three LED modes
            // use ordinals 1, 1 and 3, and every char index is 7 % 10 = 7.
            LSSdkApi.updateTagScreen_TAL600(channelId, (byte) 0x02, lm, i, LEDLightMode.byOrdinal(i % 2), (byte) (i % 10), LEDLightMode.byOrdinal(i % 3), (byte) (i % 10), LEDLightMode.byOrdinal(i % 4), (byte) (i % 10), 3000L);
            // The 50 ms pause spaces out the 999 iterations, so a run lasts about 50 seconds plus
            // send time.
            TimeUnit.MILLISECONDS.sleep(50L);
        }
    }
}
