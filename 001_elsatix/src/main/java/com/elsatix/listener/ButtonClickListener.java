/*
 * Swing action listener that reads the command string of each action event it receives.
 */
package com.elsatix.listener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ButtonClickListener implements ActionListener{
	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
	}

}
