package com.elsatix.liansheng.sdk.protocol;

import com.elsatix.liansheng.sdk.obj.DataFrame;
import com.elsatix.liansheng.sdk.utils.DataUtil;

public class DataFramFactory {

	public static final byte PACKET_HEAD_COUNT = 5;

	// 帧头字节的高位标记，低4位为长度
	private static final byte HEAD = -128;

	public static byte[] pack(int seriosNumber, DataFrame info) {
		byte[] head = new byte[1 + 4 + 8];
		// 解析命令内容
		byte[] conet = DataUtil.hexStringToBytes(info.getContent());
		head[0] = (byte) (HEAD + info.getLength());
		// 添加序列号
		DataUtil.putHHInt(head, seriosNumber, 1);// 1,2,3,4
		// 合并
		System.arraycopy(conet, 0, head, 5, conet.length);
		return head;
	}

	public static DataFrame unpack( byte[] head) {
		byte code = head[0];
		int serios = DataUtil.getInt(head, 1);
		int length = code & 0xf;
		byte[] hexcmd = new byte[8];
		System.arraycopy(head, 5, hexcmd, 0, hexcmd.length);
		String cmdcontent = DataUtil.byteToHexString(hexcmd);
		return new DataFrame(serios, length, cmdcontent);
	}

}
