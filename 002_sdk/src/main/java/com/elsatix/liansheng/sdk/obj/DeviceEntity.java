/*
 * Models a base device by its Netty channel context, a concurrent map of labels keyed by byte
 * address, and a counter that hands out addresses. Each Label carries its colour, number and
 * special-character settings, plus two volatile flags written from the Netty thread.
 */
package com.elsatix.liansheng.sdk.obj;

import com.elsatix.liansheng.sdk.enums.LEDLightMode;
import com.elsatix.liansheng.sdk.enums.LightMode;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Builder;
import lombok.Data;

/**
 * 底座设备：通道、标签集合与地址分配
 */
@Data
@Builder
public class DeviceEntity {

    private ChannelHandlerContext ctx;

    @Builder.Default
    private Map<Byte, Label> labelMap = new ConcurrentHashMap<>();

    // 起始地址
    private byte start;

    // 下一个分配的地址
    private byte index;

    /**
     * Synchronized so concurrent callers each get a distinct address; after 127 the byte wraps to
     * -128.
     */
    public synchronized byte getIndexAndIncrement() {
        return index++;
    }

    /**
     * 标签
     */
    @Data
    @Builder
    public static class Label {

        private byte labelAddr;

        private String mac;

        private LightMode lightMode;

        private int num;

        private LEDLightMode ledLightMode1;

        private LEDLightMode ledLightMode2;

        private LEDLightMode ledLightMode3;

        private byte specialChar1;

        private byte specialChar2;

        private byte specialChar3;

        // 标签应答结果，由Netty线程写入
        private volatile boolean flag;

        // 标签是否已应答，由Netty线程写入
        private volatile boolean callback;

        private boolean isSelfCheck;
    }
}
