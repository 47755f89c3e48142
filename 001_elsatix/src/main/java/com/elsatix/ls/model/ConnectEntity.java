/*
 * Lombok @Data generates the accessors; state holds text such as 已连接 (connected) or 断开连接
 * (disconnected).
 */
package com.elsatix.ls.model;

import lombok.Data;

/**
 * 连接表格的一行
 */
@Data
public class ConnectEntity {

	private String ip;

	private Integer port;

	private String channelId;

	private String state;
}
