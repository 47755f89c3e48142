/*
 * Converts between a DataFrame and a 13-byte array: byte 0 carries 0x80 plus the length, bytes 1
 * to 4 hold the serial number, and bytes 5 to 12 hold the content decoded from its hex string.
 */
package com.elsatix.liansheng.sdk.protocol;

import com.elsatix.liansheng.sdk.obj.DataFrame;
import com.elsatix.liansheng.sdk.utils.DataUtil;

public class DataFramFactory {

	public static final byte PACKET_HEAD_COUNT = 5;

	// 帧头字节的高位标记，低4位为长度
	private static final byte HEAD = (byte) 0x80;

	public static byte[] pack(int serialNumber, DataFrame info) {
		byte[] frame = new byte[PACKET_HEAD_COUNT + 8];
		// 解析命令内容
		byte[] content = DataUtil.hexStringToBytes(info.getContent());
		frame[0] = (byte) (HEAD + info.getLength());
		// 添加序列号
		DataUtil.putHHInt(frame, serialNumber, 1);// 1,2,3,4
		// 合并
		System.arraycopy(content, 0, frame, PACKET_HEAD_COUNT, content.length);
		return frame;
	}

	public static DataFrame unpack(byte[] frame) {
		byte code = frame[0];
		int serialNumber = DataUtil.getInt(frame, 1);
		int length = code & 0xf;
		byte[] content = new byte[8];
		System.arraycopy(frame, PACKET_HEAD_COUNT, content, 0, content.length);
		return new DataFrame(serialNumber, length, DataUtil.byteToHexString(content));
	}

}
