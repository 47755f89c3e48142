/*
 * Holds one frame's serial number, length and content, with Lombok-generated accessors and an
 * all-arguments constructor.
 */
package com.elsatix.liansheng.sdk.obj;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 数据帧：序列号、内容长度、十六进制内容
 */
@Data
@AllArgsConstructor
public class DataFrame {

    private int serialNumber;

    private int length;

    private String content;
}
