/*
 * Acts as a single shared Netty inbound handler that tracks connected base stations in a static
 * map keyed by channel id string and turns their reports into label state changes and SDK
 * callbacks. Connecting adds a DeviceEntity holding the channel context, and disconnecting or an
 * exception removes it. Each incoming byte array is unpacked into a DataFrame, its hex content is
 * decoded, and byte 2 selects a solve method. Those methods update labels in the map, answer the
 * base through LSSdkApi, or forward values to the static SDKCallback, which is skipped while
 * unset. A static daemon timer writes one zero byte to every cached channel every two seconds.
 */
package com.elsatix.liansheng.sdk.socket;

import com.alibaba.fastjson.JSONObject;
import com.elsatix.liansheng.sdk.LSSdkApi;
import com.elsatix.liansheng.sdk.callback.SDKCallback;
import com.elsatix.liansheng.sdk.enums.LEDLightMode;
import com.elsatix.liansheng.sdk.enums.LightMode;
import com.elsatix.liansheng.sdk.obj.DataFrame;
import com.elsatix.liansheng.sdk.obj.DeviceEntity;
import com.elsatix.liansheng.sdk.protocol.DataFramFactory;
import com.elsatix.liansheng.sdk.utils.DataUtil;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务处理器
 *
 */
@ChannelHandler.Sharable
public class NettyServerHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(NettyServerHandler.class);
    /**
     * Each code is compared with bytes[2] & 0xFF, so it is written as an unsigned value. For
     * example, 0xB0 matches a raw byte of -80.
     */
    private static final int LABEL_SET_ADDRESS_SUCCESS = 0x66;
    private static final int LABEL_UPDATE_CALLBACK = 0xA0;
    private static final int LABEL_UPDATE_CALLBACK_TAL600 = 0xA1;
    private static final int LABEL_MAC = 0xAA;
    private static final int LABEL_PUSH_BUTTON = 0xB0;
    private static final int LABEL_PUSH_BUTTON_TAL600 = 0xB1;
    private static final int LABEL_BATTERY_LOW = 0xC0;
    private static final int LABEL_BATTERY_VOLTAGE = 0xD0;
    private static final int LABEL_BATTERY_VTH = 0xE0;
    private static final int LABEL_CHANGE_ADDRESS = 0xF0;
    private static final int LABEL_SELF_CHECK = 0xF1;
    private static final int LOGIN = 0xFA;

    /**
     * 通道集合
     */
    public static final Map<String, DeviceEntity> CHANNEL_CACHE = new ConcurrentHashMap<>();
    /**
     * The field is static, so a callback set through any instance serves all channels. Events that
     * arrive before it is set are only logged or dropped.
     */
    private static SDKCallback sdkCallback;

    public SDKCallback getSdkCallback() {
        return sdkCallback;
    }

    public void setSdkCallback(SDKCallback sdkCallback) {
        NettyServerHandler.sdkCallback = sdkCallback;
    }

    /**
     * 每2秒向所有已连接的底座发送一个00字节，以维持连接
     */
    static {
        // The true flag makes this a daemon timer, so it does not keep the JVM alive. The task
        // runs on the timer's own thread, starts at once and repeats every 2000 ms.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                CHANNEL_CACHE.values().forEach(deviceEntity -> {
                    // Every cached device is written to, including entries whose channel has
                    // closed but whose removal has not happened yet.
                    deviceEntity.getCtx().writeAndFlush(DataUtil.hexStringToBytes("00"));
                });
            }
        }, 0, 2 * 1000);
    }

    // 用静态类实现的单例
    private NettyServerHandler() {
    }

    /**
     * The JVM initializes the holder class only on the first getInstance call, and class
     * initialization happens once, so every caller gets the same instance.
     */
    private static class SingletonHolder {
        private static final NettyServerHandler NETTY_SERVER_INSTANCE = new NettyServerHandler();
    }

    public static NettyServerHandler getInstance() {
        return SingletonHolder.NETTY_SERVER_INSTANCE;
    }


    /**
     * 客户端连接会触发
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The cast assumes an IP transport. The address is read again in channelInactive for the
        // matching callback.
        InetSocketAddress inetSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        log.info("client connected：{}, current：{}", inetSocketAddress.getAddress(), CHANNEL_CACHE.size());

        // 连接之后就保存通道引用，通道有ID，所以通过ID找到当前的通道
        // 发送数据最终都是通过通道的 ctx.writeAndFlush 完成的
        DeviceEntity deviceEntity = DeviceEntity.builder().ctx(ctx).build();
        // The channel id string is the key used by every later lookup in this class and by the
        // callbacks. A later login frame replaces this entry.
        CHANNEL_CACHE.put(ctx.channel().id().toString(), deviceEntity);

        //回调连接事件，下同
        if (sdkCallback != null) {
            // The callback receives the same id used as the map key, plus the peer's host string
            // and port.
            sdkCallback.connectCallback(ctx.channel().id().toString(), inetSocketAddress.getAddress().getHostAddress(), inetSocketAddress.getPort());
        }
    }

    /**
     * 客户端断开链接时触发
     *
     * @param ctx
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        InetSocketAddress inetSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        log.info("client disconnected：{}, current：{}", inetSocketAddress.getAddress(), CHANNEL_CACHE.size());
        String channelId = ctx.channel().id().toString();
        // remove returns null when exceptionCaught has already removed the entry. In that case the
        // explicit disconnect is skipped, but the disconnect callback still fires.
        DeviceEntity removed = CHANNEL_CACHE.remove(channelId);
        if (removed != null) {
            ctx.disconnect();
        }
        if (sdkCallback != null) {
            sdkCallback.disconnectCallback(channelId, inetSocketAddress.getAddress().getHostAddress(), inetSocketAddress.getPort());
        }

    }

    /**
     * 客户端发消息会触发
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        DataFrame dataFrame = null;
        try {
            // msg is cast to byte[], so a message of any other type throws ClassCastException.
            // That exception is caught below and disconnects the channel like an unpack failure.
            dataFrame = DataFramFactory.unpack((byte[]) msg);
            log.info("收到的数据：{}", JSONObject.toJSONString(dataFrame));

        } catch (Exception e) {
            log.error("unpack error", e);
            // dataFrame stays null after a failure, so nothing is dispatched for a frame that
            // could not be unpacked.
            ctx.disconnect();
        }
        if (dataFrame != null) {
            baseHandler(dataFrame, ctx);
        }
    }

    /**
     * 超时处理：通道读、写或读写超时时断开连接
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        String remoteAddress = ctx.channel().remoteAddress().toString();

        // Any of the three idle states closes the channel. Other user events are ignored and not
        // passed further down the pipeline.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
                log.info("Client: " + remoteAddress + " READER_IDLE 读超时");
                ctx.disconnect();
            } else if (event.state() == IdleState.WRITER_IDLE) {
                log.info("Client: " + remoteAddress + " WRITER_IDLE 写超时");
                ctx.disconnect();
            } else if (event.state() == IdleState.ALL_IDLE) {
                log.info("Client: " + remoteAddress + " ALL_IDLE 总超时");
                ctx.disconnect();
            }
        }
    }

    /**
     * 发生异常会走这里
     *
     * @param ctx
     * @param cause
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The entry is removed here, so the channelInactive that follows finds nothing and skips
        // its own disconnect.
        ctx.disconnect();
        CHANNEL_CACHE.remove(ctx.channel().id().toString());
    }

    /**
     * 报文分功能处理
     *
     * @param dataFrame
     * @param ctx
     */
    private void baseHandler(DataFrame dataFrame, ChannelHandlerContext ctx) {
        // The decoded layout used below puts the label address at index 1, the command code at
        // index 2 and payload from index 3. A frame shorter than three bytes throws outside
        // channelRead's try block, so Netty reports it to exceptionCaught.
        String data = dataFrame.getContent();
        byte[] bytes = DataUtil.hexStringToBytes(data);
        // LABEL_CHANGE_ADDRESS has no case here, so that code reaches the default branch like any
        // unknown one.
        switch (bytes[2] & 0xFF) {
            case LABEL_SET_ADDRESS_SUCCESS:
                solveSetLabelAddressCommand(bytes, ctx);
                break;
            case LABEL_UPDATE_CALLBACK:
            case LABEL_UPDATE_CALLBACK_TAL600:
                solveUpdateLabelCommand(bytes, ctx);
                break;
            case LABEL_MAC:
                solveGetLabelMacCommand(bytes, ctx);
                break;
            case LABEL_PUSH_BUTTON:
                solvePushButtonCommand(bytes, ctx);
                break;
            case LABEL_PUSH_BUTTON_TAL600:
                solvePushButtonTAL600Command(bytes, ctx);
                break;
            case LABEL_BATTERY_LOW:
                solveBatteryLowCommand(bytes, ctx);
                break;
            case LABEL_BATTERY_VOLTAGE:
                solveGetVoltageCommand(bytes, ctx);
                break;
            case LABEL_BATTERY_VTH:
                solveSetupVTHCommand(bytes, ctx);
                break;
            case LABEL_SELF_CHECK:
                solveSelfCheckCommand(bytes, ctx);
                break;
            case LOGIN:
                solveLoginCommand(bytes, ctx);
                break;
            default:
                // An unrecognized command code closes the connection instead of being ignored.
                ctx.disconnect();
                break;
        }
    }


    /**
     * This replaces the entry made in channelActive with a freshly built one holding only the
     * context. Labels recorded on the earlier entity are then no longer reachable through the
     * cache.
     */
    private void solveLoginCommand(byte[] bytes, ChannelHandlerContext ctx) {
        // 连接之后就保存通道引用，通道有ID
        DeviceEntity deviceEntity = DeviceEntity.builder().ctx(ctx).build();
        CHANNEL_CACHE.put(ctx.channel().id().toString(), deviceEntity);
    }

    /**
     * 设置标签地址回调
     *
     * @param bytes
     * @param ctx
     */
    private void solveSetLabelAddressCommand(byte[] bytes, ChannelHandlerContext ctx) {
        // The signed byte is widened to short, so addresses above 127 log as negative numbers.
        short labelAddr = bytes[1];
        log.info("solveSetLabelAddressCommand success...{}", labelAddr);
    }

    /**
     * 更新标签回调，更新标签的灯光颜色等等一切回调
     *
     * @param bytes
     * @param ctx
     */
    private void solveUpdateLabelCommand(byte[] bytes, ChannelHandlerContext ctx) {
        // The Byte address is the key into the device's label map. A status code of 1 sets the
        // flag true and any other value sets it false. Unknown addresses and devices without a map
        // are ignored.
        byte labelAddr = bytes[1];
        byte code = bytes[3];
        DeviceEntity deviceEntity = CHANNEL_CACHE.get(ctx.channel().id().toString());
        if (deviceEntity != null && deviceEntity.getLabelMap() != null) {
            Map<Byte, DeviceEntity.Label> labelMap = deviceEntity.getLabelMap();
            if (labelMap.get(labelAddr) != null) {
                DeviceEntity.Label label = labelMap.get(labelAddr);
                label.setFlag(code == 1);
                label.setCallback(true);
            }
        }
    }


    /**
     * 获取标签MAC并为其分配标签地址
     *
     * @param data
     * @param ctx
     */
    private void solveGetLabelMacCommand(byte[] data, ChannelHandlerContext ctx) {
        // The MAC is built from data bytes 3 to 7 followed by byte 0. For example, [0x11, a, 0xAA,
        // 01, 02, 03, 04, 05] yields 01 02 03 04 05 11, so at least eight bytes are needed.
        byte[] macdata = new byte[6];
        System.arraycopy(data, 3, macdata, 0, 5);
        macdata[5] = data[0];
        System.out.println(Arrays.toString(data));
        String mac = DataUtil.byteToHexString(macdata);
        log.info("solveGetLabelMacCommand: {}", mac);
        // Address allocation for this MAC is handed to LSSdkApi under the current channel's id.
        LSSdkApi.allocationTagLabelAddr(ctx.channel().id().toString(), mac);
    }

    /**
     * 按键回调
     *
     * @param bytes
     * @param ctx
     */
    private void solvePushButtonCommand(byte[] bytes, ChannelHandlerContext ctx) {
        byte labelAddr = bytes[1];
        // The color byte is sign-extended to int before the enum lookup, and the displayed number
        // is read from offsets 4 and 5.
        int color = bytes[3];

        // 根据灯光指令找到枚举
        LightMode lightMode = LightMode.byColor(color);
        // 获取显示数字
        short num = DataUtil.getLHShort(bytes, 4);

        // 向底座确认按键
        LSSdkApi.pushButtonConfirm(ctx.channel().id().toString(), labelAddr, LABEL_PUSH_BUTTON, 1);

        // The confirmation above is sent before this check, so the base is answered even when no
        // callback is set.
        if (sdkCallback != null) {
            sdkCallback.pushButtonCallback(ctx.channel().id().toString(), labelAddr, lightMode, num);
        }
    }

    /**
     * TAL600标签的按键回调
     *
     * @param bytes
     * @param ctx
     */
    private void solvePushButtonTAL600Command(byte[] bytes, ChannelHandlerContext ctx) {
        // Bytes 6, 7 and 0 each carry one LED light and one character. Both top bits set means
        // yellow, only 0x80 means green, only 0x40 means red, and neither means off with the byte
        // used unchanged. For example, 0x35 gives off and char 0x35.
        byte labelAddr = bytes[1];
        int color = bytes[3];
        byte content6 = bytes[6];
        byte content7 = bytes[7];
        byte content0 = bytes[0];
        LEDLightMode light1 = LEDLightMode.TRUNOFF;
        LEDLightMode light2 = LEDLightMode.TRUNOFF;
        LEDLightMode light3 = LEDLightMode.TRUNOFF;
        byte char1 = (byte) 0xFF;
        byte char2 = (byte) 0xFF;
        byte char3 = (byte) 0xFF;
        if (((content6 & 0x80) == 0x80) && ((content6 & 0x40) == 0x40)) {
            light1 = LEDLightMode.YELLOW;
            // The character is the raw byte minus the chosen mode's color value, truncated back to
            // a byte.
            char1 = (byte) (content6 - light1.color);
        } else if (((content6 & 0x80) == 0x80) && ((content6 & 0x40) != 0x40)) {
            light1 = LEDLightMode.GREEN;
            char1 = (byte) (content6 - light1.color);
        } else if (((content6 & 0x80) != 0x80) && ((content6 & 0x40) == 0x40)) {
            light1 = LEDLightMode.RED;
            char1 = (byte) (content6 - light1.color);
        } else {
            char1 = content6;
        }
        if (((content7 & 0x80) == 0x80) && ((content7 & 0x40) == 0x40)) {
            light2 = LEDLightMode.YELLOW;
            char2 = (byte) (content7 - light2.color);
        } else if (((content7 & 0x80) == 0x80) && ((content7 & 0x40) != 0x40)) {
            light2 = LEDLightMode.GREEN;
            char2 = (byte) (content7 - light2.color);
        } else if (((content7 & 0x80) != 0x80) && ((content7 & 0x40) == 0x40)) {
            light2 = LEDLightMode.RED;
            char2 = (byte) (content7 - light2.color);
        } else {
            char2 = content7;
        }
        if (((content0 & 0x80) == 0x80) && ((content0 & 0x40) == 0x40)) {
            light3 = LEDLightMode.YELLOW;
            char3 = (byte) (content0 - light3.color);
        } else if (((content0 & 0x80) == 0x80) && ((content0 & 0x40) != 0x40)) {
            light3 = LEDLightMode.GREEN;
            char3 = (byte) (content0 - light3.color);
        } else if (((content0 & 0x80) != 0x80) && ((content0 & 0x40) == 0x40)) {
            light3 = LEDLightMode.RED;
            char3 = (byte) (content0 - light3.color);
        } else {
            char3 = content0;
        }

        LightMode lightMode = LightMode.byColor(color);
        // As in the plain push button, offsets 4 and 5 hold the number. Byte 7 is read above, so a
        // frame here needs at least eight bytes.
        short num = DataUtil.getLHShort(bytes, 4);
        // The confirmation echoes the TAL600 command code, where the plain push button echoes
        // LABEL_PUSH_BUTTON.
        LSSdkApi.pushButtonConfirm(ctx.channel().id().toString(), labelAddr, LABEL_PUSH_BUTTON_TAL600, 1);
        if (sdkCallback != null) {
            sdkCallback.pushButtonTAL600Callback(ctx.channel().id().toString(), labelAddr, lightMode, num, light1, char1, light2, char2, light3, char3);
        }

    }

    private void solveBatteryLowCommand(byte[] bytes, ChannelHandlerContext ctx) {
        byte labelAddr = bytes[1];
        short num = DataUtil.getLHShort(bytes, 3);
        // The raw reading is in hundredths, so a value of 350 reports 3.5 volts.
        float voltage = num / 100f;
        if (sdkCallback != null) {
            sdkCallback.batteryLowCallback(ctx.channel().id().toString(), labelAddr, voltage);
        }
    }

    /**
     * 获取电压回调
     *
     * @param bytes
     * @param ctx
     */
    private void solveGetVoltageCommand(byte[] bytes, ChannelHandlerContext ctx) {
        // The same offsets as the low-battery report are used here, but the value is passed on
        // unscaled as an int.
        int voltage = DataUtil.getLHShort(bytes, 3);
        if (sdkCallback != null) {
            sdkCallback.getVoltageCallback(ctx.channel().id().toString(), voltage);
        }
    }

    /**
     * 设置电压阈值的回调
     *
     * @param bytes
     * @param ctx
     */
    private void solveSetupVTHCommand(byte[] bytes, ChannelHandlerContext ctx) {
        // The status byte at index 3 is forwarded unchanged. Its meaning is left to the callback.
        byte code = bytes[3];
        if (sdkCallback != null) {
            sdkCallback.setupVTHCallback(ctx.channel().id().toString(), code);
        }
    }

    /**
     *  自检回调，将标签标记为已自检，标签不存在时新建
     *
     * @param bytes
     * @param ctx
     */
    private synchronized void solveSelfCheckCommand(byte[] bytes, ChannelHandlerContext ctx) {
        // The method is synchronized on the single shared handler, so self-check frames from all
        // channels run one at a time. Frames from channels missing from the cache are dropped.
        byte labelAddr = bytes[1];
        DeviceEntity deviceEntity = CHANNEL_CACHE.get(ctx.channel().id().toString());
        if (deviceEntity == null) {
            return;
        }
        // The label map is read here without a null check, unlike in solveUpdateLabelCommand.
        synchronized (ctx.channel().id()) {
            Map<Byte, DeviceEntity.Label> labelMap = deviceEntity.getLabelMap();
            DeviceEntity.Label label = labelMap.get(labelAddr);
            if (label != null) {
                label.setSelfCheck(true);
                return;
            }
            // A label not yet known is created already marked as self-checked, so a later update
            // reply for its address will find it.
            labelMap.put(labelAddr, DeviceEntity.Label.builder().labelAddr(labelAddr).isSelfCheck(true).build());
        }
    }

}
