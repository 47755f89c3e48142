/*
 * Single shared inbound handler that keeps every connected device channel in CHANNEL_CACHE, keyed
 * by channel id. Inbound byte arrays are unpacked into DataFrames; byte 2 of the decoded content
 * picks a per-command method. These methods update label state in the cached DeviceEntity or
 * forward the values to the static SDKCallback. channelActive adds cache entries; channelInactive
 * and exceptionCaught remove them; any idle event disconnects the channel. A daemon timer started
 * at class load writes one byte every 2 seconds to every cached channel.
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
 * Sharable lets the one instance from getInstance sit in many pipelines at once, so per-connection
 * state must live in CHANNEL_CACHE rather than in fields.
 */
@ChannelHandler.Sharable
public class NettyServerHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(NettyServerHandler.class);

    /**
     * Command codes, compared against the unsigned value of byte 2 of the frame content.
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

    private static final int LOGIN =  0xFA;

    /**
     * Public because NettyClient.connectSync polls it to learn when a new channel has been
     * registered.
     */
    public static final Map<String, DeviceEntity> CHANNEL_CACHE = new ConcurrentHashMap<>();

    static {
        // The daemon flag keeps this timer from holding the JVM open. The first run is immediate,
        // then one runs every 2000 ms for as long as the class is loaded.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Iterates a ConcurrentHashMap view, so channels added or removed during a run do
                // not throw; each still-cached channel gets the same one-byte write.
                CHANNEL_CACHE.values().forEach(deviceEntity -> {
                    deviceEntity.getCtx().writeAndFlush(DataUtil.hexStringToBytes("00"));
                });
            }
        }, 0, 2000);
    }

    /**
     * Static, so the setter on any instance replaces the callback for all channels; while it is
     * null, events are only logged or dropped.
     */
    private static SDKCallback sdkCallback;

    public SDKCallback getSdkCallback() {
        return sdkCallback;
    }

    public void setSdkCallback(SDKCallback sdkCallback) {
        NettyServerHandler.sdkCallback = sdkCallback;
    }

    private NettyServerHandler() {
    }

    private static class SingletonHolder {
        private static final NettyServerHandler NETTY_SERVER_INSTANCE = new NettyServerHandler();
    }

    public static NettyServerHandler getInstance() {
        return NettyServerHandler.SingletonHolder.NETTY_SERVER_INSTANCE;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        InetSocketAddress inetSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        log.info("client connected：{}, current：{}", inetSocketAddress.getAddress(), CHANNEL_CACHE.size());
        // The entry starts with only the context; labels are added later by self-check frames.
        DeviceEntity deviceEntity = DeviceEntity.builder().ctx(ctx).build();
        CHANNEL_CACHE.put(ctx.channel().id().toString(), deviceEntity);
        if(sdkCallback != null){
            sdkCallback.connectCallback(ctx.channel().id().toString(),inetSocketAddress.getAddress().getHostAddress(),inetSocketAddress.getPort());
        }
    }


    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        InetSocketAddress inetSocketAddress = (InetSocketAddress) ctx.channel().remoteAddress();
        log.info("client disconnected：{}, current：{}", inetSocketAddress.getAddress(), CHANNEL_CACHE.size());
        String channelId = ctx.channel().id().toString();
        // ctx.disconnect runs only if the entry was still present. After exceptionCaught has
        // already removed it, only the callback below fires.
        DeviceEntity removed = CHANNEL_CACHE.remove(channelId);
        // 连接断开
        if (removed != null) {
            ctx.disconnect();
        }
        if(sdkCallback != null){
            sdkCallback.disconnectCallback(channelId,inetSocketAddress.getAddress().getHostAddress(),inetSocketAddress.getPort());
        }

    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        DataFrame dataFrame = null;
        try {
            // Expects an earlier decoder to pass byte[]; a wrong type throws ClassCastException,
            // which this catch also handles by disconnecting, leaving dataFrame null so nothing is
            // dispatched.
            dataFrame = DataFramFactory.unpack((byte[]) msg);
           log.info("收到的数据：{}", JSONObject.toJSONString(dataFrame));
        } catch (Exception e) {
            log.error("unpack error", e);
            ctx.disconnect();
        }

        if (dataFrame != null) {
            baseHandler(dataFrame, ctx);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Timeouts come from an idle-state handler earlier in the pipeline; reader, writer and
        // all-idle events each disconnect the channel the same way.
        String remoteAddress = ctx.channel().remoteAddress().toString();
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
                // 未收到读数据
                log.info("Client: " + remoteAddress + " READER_IDLE 读超时");
                ctx.disconnect();
            } else if (event.state() == IdleState.WRITER_IDLE) {
                // 未发送写数据
                log.info("Client: " + remoteAddress + " WRITER_IDLE 写超时");
                ctx.disconnect();
            } else if (event.state() == IdleState.ALL_IDLE) {
                // 未进行读写
                log.info("Client: " + remoteAddress + " ALL_IDLE 总超时");
                ctx.disconnect();
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("exception info: {}", cause.getMessage());
        ctx.disconnect();
        // Dropping the entry here stops the keepalive timer from writing to the failed channel.
        CHANNEL_CACHE.remove(ctx.channel().id().toString());
    }

    private void baseHandler(DataFrame dataFrame,ChannelHandlerContext ctx) {
        String data = dataFrame.getContent();
        byte[] bytes = DataUtil.hexStringToBytes(data);
        // Masking with 0xFF makes the byte unsigned, so for example 0xB0 compares as 176 instead
        // of the signed byte value -80.
        switch (bytes[2] & 0xFF) {
            case LABEL_SET_ADDRESS_SUCCESS:
                solveSetLabelAddressCommand(bytes,ctx);
                break;

            case LABEL_UPDATE_CALLBACK:
            case LABEL_UPDATE_CALLBACK_TAL600:
                solveUpdateLabelCommand(bytes,ctx);
                break;

            case LABEL_MAC:
                solveGetLabelMacCommand(bytes,ctx);
                break;

            case LABEL_PUSH_BUTTON:
                solvePushButtonCommand(bytes,ctx);
                break;

            case LABEL_PUSH_BUTTON_TAL600:
                solvePushButtonTAL600Command(bytes,ctx);
                break;

            case LABEL_BATTERY_LOW:
                solveBatteryLowCommand(bytes,ctx);
                break;

            case LABEL_BATTERY_VOLTAGE:
                solveGetVoltageCommand(bytes,ctx);
                break;

            case LABEL_BATTERY_VTH:
                solveSetupVTHCommand(bytes,ctx);
                break;
            // Change-address replies are accepted and ignored.
            case LABEL_CHANGE_ADDRESS:
                break;

            case LABEL_SELF_CHECK:
                solveSelfCheckCommand(bytes,ctx);
                break;

            case LOGIN:
                solveLoginCommand(bytes,ctx);
                break;

            default:
                break;
        }
    }


    /**
     * 登录
     * @param bytes
     * @param ctx
     */
    private void solveLoginCommand(byte[] bytes, ChannelHandlerContext ctx) {
        // Replaces any cached entity for this channel with a fresh one, discarding labels
        // collected from earlier self-check frames.
        DeviceEntity deviceEntity = DeviceEntity.builder().ctx(ctx).build();
        CHANNEL_CACHE.put(ctx.channel().id().toString(), deviceEntity);
    }

    private void solveSetLabelAddressCommand(byte[] bytes, ChannelHandlerContext ctx) {
        // Byte 1 is the label address; widening to short keeps the sign, so an address byte 0x90
        // logs as -112.
        short labelAddr = bytes[1];
        log.info("solveSetLabelAddressCommand success...{}",labelAddr);
    }

    private void solveUpdateLabelCommand(byte[] bytes, ChannelHandlerContext ctx) {
        byte labelAddr = bytes[1];
        // Byte 3 is a result code: exactly 1 sets flag true, any other value false;
        // setCallback(true) records that the reply arrived.
        byte code = bytes[3];
        DeviceEntity deviceEntity = CHANNEL_CACHE.get(ctx.channel().id().toString());
        if(deviceEntity != null&&deviceEntity.getLabelMap() != null){
            Map<Byte, DeviceEntity.Label> labelMap = deviceEntity.getLabelMap();
            // labelMap is keyed by Byte, so labelAddr autoboxes and matches only labels already
            // registered by self-check.
            if(labelMap.get(labelAddr) != null){
                DeviceEntity.Label label = labelMap.get(labelAddr);
                label.setFlag(code==1);
                label.setCallback(true);
            }
        }
    }

    private void solveGetLabelMacCommand(byte[] data, ChannelHandlerContext ctx) {
        // MAC：data[3..7] 为前五字节，data[0] 为末字节
        byte[] macdata = new byte[6];
        System.arraycopy(data, 3, macdata, 0, 5);
        macdata[5] = data[0];
        System.out.println(Arrays.toString(data));
        // The hex form of the six rearranged bytes is passed with this channel id to
        // LSSdkApi.allocationTagLabelAddr.
        String mac = DataUtil.byteToHexString(macdata);
        log.info("solveGetLabelMacCommand: {}",mac);
        LSSdkApi.allocationTagLabelAddr(ctx.channel().id().toString(), mac);

    }

    private void solvePushButtonCommand(byte[] bytes, ChannelHandlerContext ctx) {
        byte labelAddr = bytes[1];
        // Byte 3 is read signed and mapped to a LightMode by LightMode.byColor; bytes 4 and 5 give
        // num via DataUtil.getLHShort.
        int color = bytes[3];
        LightMode lightMode = LightMode.byColor(color);
        short num = DataUtil.getLHShort(bytes,4);
        // The press is confirmed to the device through LSSdkApi, with the command code and 1,
        // before the callback is notified.
        LSSdkApi.pushButtonConfirm(ctx.channel().id().toString(), labelAddr, LABEL_PUSH_BUTTON, 1);
        if(sdkCallback != null){
            sdkCallback.pushButtonCallback(ctx.channel().id().toString(),labelAddr,lightMode,num);
        }
    }

    private void solvePushButtonTAL600Command(byte[] bytes, ChannelHandlerContext ctx) {
        byte labelAddr = bytes[1];
        int color = bytes[3];
        byte data6 = bytes[6];
        byte data7 = bytes[7];
        byte data0 = bytes[0];

        LEDLightMode light1 = LEDLightMode.TRUNOFF;
        LEDLightMode light2 = LEDLightMode.TRUNOFF;
        LEDLightMode light3 = LEDLightMode.TRUNOFF;

        // 高两位表示颜色，其余为字符
        byte char0 = (byte) 0xFF;
        byte char1 = (byte) 0xFF;
        byte char2 = (byte) 0xFF;
        // Bits 7 and 6 of each display byte select the light: both set gives YELLOW, only bit 7
        // GREEN, only bit 6 RED. The chosen mode's color value is subtracted to leave the
        // character. With both bits clear the light stays TRUNOFF and the byte is used as is; for
        // example 0x35 gives char1 0x35.
        if((data6 & 0x80) == 0x80&&(data6 & 0x40) == 0x40){
            light1 = LEDLightMode.YELLOW;
            char1 =(byte)(data6-light1.color);
        }else if((data6 & 0x80) == 0x80&&(data6 & 0x40) != 0x40){
            light1 = LEDLightMode.GREEN;
            char1 =(byte)(data6-light1.color);
        }else if((data6 & 0x80) != 0x80&&(data6 & 0x40) == 0x40){
            light1 = LEDLightMode.RED;
            char1 =(byte)(data6-light1.color);
        }else{
            char1 =data6;
        }

        if((data7 & 0x80) == 0x80&&(data7 & 0x40) == 0x40){
            light2 = LEDLightMode.YELLOW;
            char2 =(byte)(data7-light2.color);
        }else if((data7 & 0x80) == 0x80&&(data7 & 0x40) != 0x40){
            light2 = LEDLightMode.GREEN;
            char2 =(byte)(data7-light2.color);
        }else if((data7 & 0x80) != 0x80&&(data7 & 0x40) == 0x40){
            light2 = LEDLightMode.RED;
            char2 =(byte)(data7-light2.color);
        }else{
            char2 = data7;
        }

        // Byte 0 carries the third light and character, decoded the same way as bytes 6 and 7.
        if((data0 & 0x80) == 0x80&&(data0 & 0x40) == 0x40){
            light3 = LEDLightMode.YELLOW;
            char0 =(byte)(data0-light3.color);
        }else if((data0 & 0x80) == 0x80&&(data0 & 0x40) != 0x40){
            light3 = LEDLightMode.GREEN;
            char0 =(byte)(data0-light3.color);
        }else if((data0 & 0x80) != 0x80&&(data0 & 0x40) == 0x40){
            light3 = LEDLightMode.RED;
            char0 =(byte)(data0-light3.color);
        }else{
            char0 = data0;
        }

        LightMode lightMode = LightMode.byColor(color);
        short num = DataUtil.getLHShort(bytes,4);
        LSSdkApi.pushButtonConfirm(ctx.channel().id().toString(), labelAddr, LABEL_PUSH_BUTTON_TAL600, 1);
        if(sdkCallback != null){
            // The pairs are passed in order light1/char1 from byte 6, light2/char2 from byte 7,
            // then light3/char0 from byte 0.
            sdkCallback.pushButtonTAL600Callback(ctx.channel().id().toString(),labelAddr,lightMode,num,light1,char1,light2,char2,light3,char0);
        }
    }

    private void solveBatteryLowCommand(byte[] bytes, ChannelHandlerContext ctx) {
        byte labelAddr = bytes[1];
        short num = DataUtil.getLHShort(bytes,3);
        // The raw short counts hundredths of a volt; for example num 365 gives 3.65f.
        float voltage = num / 100f;
        if(sdkCallback != null){
            sdkCallback.batteryLowCallback(ctx.channel().id().toString(),labelAddr,voltage);
        }
    }

    private void solveGetVoltageCommand(byte[] bytes, ChannelHandlerContext ctx) {
        // Passed on as the raw short value, without the division by 100 used for low-battery
        // frames.
        int voltage =  DataUtil.getLHShort(bytes,3);
        if(sdkCallback != null){
            sdkCallback.getVoltageCallback(ctx.channel().id().toString(),voltage);
        }
    }

    private void solveSetupVTHCommand(byte[] bytes, ChannelHandlerContext ctx) {
        byte code = bytes[3];
        if(sdkCallback != null){
            sdkCallback.setupVTHCallback(ctx.channel().id().toString(),code);
        }
    }

    /**
     * The method lock is on the singleton, so self-check frames from all channels run one at a
     * time; the inner lock on the channel id adds nothing while that holds.
     */
    private synchronized void solveSelfCheckCommand(byte[] bytes, ChannelHandlerContext ctx) {
        byte labelAddr = bytes[1];
        DeviceEntity deviceEntity = CHANNEL_CACHE.get(ctx.channel().id().toString());
        if(deviceEntity != null){
            synchronized (ctx.channel().id()){
                Map<Byte, DeviceEntity.Label> labelMap = deviceEntity.getLabelMap();
                DeviceEntity.Label label = labelMap.get(labelAddr);
                if(label != null){
                    label.setSelfCheck(true);
                }else {
                    // A label seen for the first time is created here already marked as
                    // self-checked, which lets later update replies for that address find it.
                    labelMap.put(labelAddr,DeviceEntity.Label.builder().labelAddr(labelAddr).isSelfCheck(true).build());
                }
            }
        }

    }


}
