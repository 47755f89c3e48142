/*
 * Table model that shows device connections as rows of ip, port, channel id and state. add merges
 * a row that has the same ip and port, disconnect changes the state text of rows with a matching
 * channel id, and getValueAt maps columns 0 to 3 onto those fields in that order.
 */
package com.elsatix.ls.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ConnectTableModel extends AbstractTableModel {

	/**
	 * The order of these headers must match the column indexes used in getValueAt.
	 */
	String[] columnNames = { "ip", "port", "channelId", "state" };

	/**
	 * This list backs the table, so each entry is one row and its index is the row number used by
	 * getEntityByRow and getValueAt.
	 */
	public List<ConnectEntity> content = new ArrayList<ConnectEntity>();

	// Updates the existing row with the same ip and port, otherwise appends a new one
	public void add(ConnectEntity c) {
		for (ConnectEntity item : this.content) {
			if (item.getIp().equals(c.getIp()) && item.getPort().equals(c.getPort())) {
				item.setChannelId(c.getChannelId());
				item.setState(c.getState());
				return;
			}
		}
		this.content.add(c);
	}

	/**
	 * Every row whose channel id matches is marked, not only the first one, so several rows can
	 * change in a single call.
	 */
	public void disconnect(String channelId) {
		for (ConnectEntity item : this.content) {
			if (item.getChannelId().equals(channelId)) {
				item.setState("断开连接");
			}
		}
	}

	public ConnectEntity getEntityByRow(int row) {
		return content.get(row);
	}

	@Override
	public int getRowCount() {
		return this.content.size();
	}

	@Override
	public int getColumnCount() {
		return this.columnNames.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return this.columnNames[columnIndex];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// No cell can be edited; all changes come through add and disconnect.
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ConnectEntity entity = this.content.get(rowIndex);
		if (columnIndex == 0) {
			return entity.getIp();
		} else if (1 == columnIndex) {
			return entity.getPort();
		} else if (2 == columnIndex) {
			return entity.getChannelId();
		} else if (3 == columnIndex) {
			return entity.getState();
		}
		// Reached only for a column index outside 0 to 3.
		return null;
	}

}
