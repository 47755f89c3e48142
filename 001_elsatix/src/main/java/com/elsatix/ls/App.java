/*
 * Program entry point: builds the main window's user interface, then registers that same window
 * with LSSdkApi as the SDK callback.
 */
package com.elsatix.ls;

import com.elsatix.liansheng.sdk.LSSdkApi;

/**
 * 入口类
 *
 */
public class App {

	private static MainFrame mainFrame = new MainFrame();

	public static void main(String[] args) throws InterruptedException {
		mainFrame.initUI();
		LSSdkApi.setCallback(mainFrame);

	}

}
