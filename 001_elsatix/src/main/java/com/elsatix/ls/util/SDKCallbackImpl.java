/*
 * SDKCallback implementation whose connect callback prints the channel id, ip and port. Every
 * other callback (disconnect, button presses, low battery, voltage, VTH setup) has an empty body.
 */
package com.elsatix.ls.util;

import com.elsatix.liansheng.sdk.callback.SDKCallback;
import com.elsatix.liansheng.sdk.enums.LEDLightMode;
import com.elsatix.liansheng.sdk.enums.LightMode;

public class SDKCallbackImpl implements SDKCallback {

	@Override
	public void connectCallback(String channelId, String ip, int port) {
		System.out.println(channelId+ip+port);
	}

	@Override
	public void disconnectCallback(String channelId, String ip, int port) {
	}

	@Override
	public void pushButtonCallback(String channelId, byte labelAddr, LightMode lightMode, short num) {
	}

	@Override
	public void pushButtonTAL600Callback(String channelId, byte labelAddr, LightMode lightMode, int num,
			LEDLightMode ledLightModel_Special1, byte charIndex_SpecialLED1,
			LEDLightMode ledLightModel_Special2, byte charIndex_SpecialLED2,
			LEDLightMode ledLightModel_Special3, byte charIndex_SpecialLED3) {
	}

	@Override
	public void batteryLowCallback(String channelId, byte labelAddr, float voltage) {
	}

	@Override
	public void getVoltageCallback(String channelId, float voltage) {
	}

	@Override
	public void setupVTHCallback(String channelId, byte code) {
	}

}
