/*
 * Static facade that drives tag displays over Netty connections: each command builds an eight-byte
 * payload, wraps it in a DataFrame packed as broadcast or unicast, and writes it to the connection
 * that NettyServerHandler.CHANNEL_CACHE holds under the channel id. Per-connection state lives in
 * the cached DeviceEntity, which holds a map of Label records keyed by label address plus start
 * and index counters. getTagPhysicalAddr resets that state and asks labels for their physical
 * addresses, and allocationTagLabelAddr then gives a physical address the next label address. The
 * two screen-update methods record the request in the label and block the caller until another
 * thread marks the label as answered or the timeout passes.
 */
package com.elsatix.liansheng.sdk;

import com.elsatix.liansheng.sdk.callback.SDKCallback;
import com.elsatix.liansheng.sdk.enums.LEDLightMode;
import com.elsatix.liansheng.sdk.enums.LightMode;
import com.elsatix.liansheng.sdk.obj.DataFrame;
import com.elsatix.liansheng.sdk.obj.DeviceEntity;
import com.elsatix.liansheng.sdk.protocol.DataFramFactory;
import com.elsatix.liansheng.sdk.socket.NettyClient;
import com.elsatix.liansheng.sdk.socket.NettyServer;
import com.elsatix.liansheng.sdk.socket.NettyServerHandler;
import com.elsatix.liansheng.sdk.utils.DataUtil;

import io.netty.channel.ChannelHandlerContext;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDK对外API
 */
public class LSSdkApi {
    private static final Logger log = LoggerFactory.getLogger(LSSdkApi.class);

    /**
     * Frame type passed to DataFrame and DataFramFactory.pack for commands that name no single
     * label; their payloads leave byte 1 zero, except address assignment, which puts the new
     * address there.
     */
    private static final int BROAD_CAST = 0;

    /**
     * Frame type for commands aimed at one label; every frame sent with it carries that label's
     * address in byte 1.
     */
    private static final int UNI_CAST = 0x4000;

    /**
     * 设置标签回调接口
     *
     * @param sdkCallback 标签回调接口
     */
    public static void setCallback(SDKCallback sdkCallback) {
        // The callback can be registered only once on the shared handler instance; a second call
        // throws even with the same object, while registering null leaves the slot empty so a
        // later call still succeeds.
        SDKCallback callback = NettyServerHandler.getInstance().getSdkCallback();
        if (callback != null) throw new RuntimeException("sdkCallback already exists...");
        NettyServerHandler.getInstance().setSdkCallback(sdkCallback);
    }

    /**
     * 客户端同步连接服务端
     *
     * @param host    服务端ip
     * @param port    服务端port
     * @param timeOut 超时时间，毫秒
     * @return String 连接的channelId
     */
    public static String startClientSync(String host, Integer port, Long timeOut) {
        // Waits up to timeOut milliseconds inside NettyClient and returns the channel id that the
        // other methods here take.
        return NettyClient.getInstance().connectSync(host, port, timeOut);
    }

    /**
     * 断开指定客户端
     *
     * @param channelId 连接id
     * @return boolean 关闭成功或连接不存在返回true
     */
    public static boolean disconnectClient(String channelId) {
        // An unknown id counts as already disconnected; otherwise close is started on the context,
        // and only an exception thrown by that call yields false, so true does not mean the
        // channel has finished closing.
        DeviceEntity deviceEntity = NettyServerHandler.CHANNEL_CACHE.get(channelId);
        if (deviceEntity == null) return true;
        try {
            deviceEntity.getCtx().close();
            return true;
        } catch (Exception e) {
            log.error(e.getMessage());
            return false;
        }
    }

    /**
     * 启动客户端
     *
     * @param host  服务端IP地址
     * @param ports 服务端端口号列表
     */
    public static void startClient(String host, int... ports) {
        NettyClient.getInstance().connect(host, ports);
    }

    /**
     * 启动服务端
     *
     * @param port 服务端口
     */
    public static void startServer(int port) {
        NettyServer.getInstance().start(port);
    }

    /**
     * 停止服务端
     *
     * @param port 服务端口
     */
    public static void stopServer(int port) {
        NettyServer.getInstance().stop(port);
    }

    /**
     * 给远程设备发送数据
     *
     * @param channelId 通道ID
     * @param data      发送数据
     */
    private static void sendData(String channelId, byte[] data) {
        // Frames for an unknown or inactive channel are dropped without error or return value;
        // write only queues the bytes and flush pushes them out.
        DeviceEntity deviceEntity = NettyServerHandler.CHANNEL_CACHE.get(channelId);
        if (deviceEntity != null && deviceEntity.getCtx().channel().isActive()) {
            ChannelHandlerContext ctx = deviceEntity.getCtx();
            ctx.write(data);
            ctx.flush();
        }
    }

    /**
     * 下发物理地址给标签
     *
     * @param channelId    通道id
     * @param physicalAddr 十六进制字符串给标签设置物理地址
     */
    public static void allocationTagLabelAddr(String channelId, String physicalAddr) {
        System.out.println(physicalAddr);
        // Nothing is sent or recorded when the channel id is unknown.
        DeviceEntity deviceEntity = NettyServerHandler.CHANNEL_CACHE.get(channelId);
        if (deviceEntity != null) {
            Map<Byte, DeviceEntity.Label> labelMap = deviceEntity.getLabelMap();

            // Takes the next address from the per-connection counter that getTagPhysicalAddr seeds
            // with its start value.
            byte labelAddr = deviceEntity.getIndexAndIncrement();

            // physicalAddr must decode to exactly six bytes: fewer fails at macData[5], more
            // overflows the eight-byte payload in the copy below.
            byte[] macData = DataUtil.hexStringToBytes(physicalAddr);

            // For "0A0B0C0D0E0F" and address 3 the payload is 0F 03 66 0A 0B 0C 0D 0E: last MAC
            // byte, the address, the byte 2 value, then the first five MAC bytes.
            byte[] content = new byte[8];
            content[0] = macData[5];
            content[1] = labelAddr;
            content[2] = (byte) 0x66;
            System.arraycopy(macData, 0, content, 3, macData.length - 1);

            DataFrame dataFrame = new DataFrame(BROAD_CAST, 8, DataUtil.byteToHexString(content));
            byte[] data = DataFramFactory.pack(BROAD_CAST, dataFrame);
            sendData(channelId, data);

            // The label entry is created or updated after the frame is sent, keyed by the new
            // address and holding the MAC string as given.
            DeviceEntity.Label label = labelMap.get(labelAddr);
            if (label == null) {
                label = DeviceEntity.Label.builder()
                        .labelAddr(labelAddr)
                        .mac(physicalAddr)
                        .build();
            } else {
                label.setMac(physicalAddr);
            }
            labelMap.put(labelAddr, label);
        }
    }

    /**
     * 下发标签更新触屏数据指令
     *
     * @param channelId 通道id
     * @param labelAddr 标签地址
     * @param lightMode 灯闪灯模式
     * @param num       需要更新的数字
     * @param timeout   超时时间，不传默认为3000
     * @return true成功，false失败
     */
    public static boolean updateTagScreen(String channelId, byte labelAddr, LightMode lightMode, int num, Long timeout) {
        // Returns false at once, after logging, when the channel id is unknown.
        DeviceEntity deviceEntity = NettyServerHandler.CHANNEL_CACHE.get(channelId);
        if (deviceEntity != null) {
            // Payload: byte 1 label address, byte 2 the command value, byte 3 the light color,
            // bytes 4 and 5 the first two bytes DataUtil.toLH gives for num; bytes 0, 6 and 7 stay
            // zero.
            byte[] content = new byte[8];
            content[1] = labelAddr;
            content[2] = (byte) 0xA0;
            content[3] = (byte) lightMode.color;
            byte[] nums = DataUtil.toLH(num);
            content[4] = nums[0];
            content[5] = nums[1];

            DataFrame dataFrame = new DataFrame(UNI_CAST, 8, DataUtil.byteToHexString(content));
            byte[] data = DataFramFactory.pack(UNI_CAST, dataFrame);

            // The label is stored and its flag and callback cleared before sending, so the wait
            // below cannot read the answer to an earlier request, and a reply handled right after
            // the write finds the current entry.
            Map<Byte, DeviceEntity.Label> labelMap = deviceEntity.getLabelMap();
            DeviceEntity.Label label = labelMap.get(labelAddr);
            if (label == null) {
                label = DeviceEntity.Label.builder()
                        .labelAddr(labelAddr)
                        .lightMode(lightMode)
                        .num(num)
                        .flag(false)
                        .callback(false)
                        .build();
                labelMap.put(labelAddr, label);
            } else {
                label.setLightMode(lightMode);
                label.setNum(num);
                label.setFlag(false);
                label.setCallback(false);
            }

            // startTime is taken before the write, so sending time counts against the timeout.
            long startTime = System.currentTimeMillis();
            sendData(channelId, data);

            // A null timeout means 3000 ms; the loop below changes nothing itself and just spins
            // until another thread sets the label's callback field or that time runs out.
            timeout = timeout == null ? 3000L : timeout;
            // 回调接口未回调的情况，阻塞时间大于timeout退出循环，返回结果
            while (System.currentTimeMillis() - startTime < timeout && !label.isCallback()) {
            }
            // The result is the flag set before the label was marked answered, or the cleared
            // false when nothing arrived in time.
            return label.isFlag();
        }
        log.error("channelId {} is not exists", channelId);
        return false;
    }

    /**
     * TAL600下发标签更新触屏数据指令
     *
     * @param channelId 通道id
     * @param labelAddr 标签地址
     * @param lightMode 灯闪灯模式
     * @param num       需要更新的数字
     * @param timeout   超时时间，不传默认为3000
     * @return true成功，false失败
     */
    public static boolean updateTagScreen_TAL600(String channelId, byte labelAddr, LightMode lightMode, int num, LEDLightMode ledLightModel_Special1,
                                                 byte charIndex_SpecialLED1, LEDLightMode ledLightModel_Special2, byte charIndex_SpecialLED2,
                                                 LEDLightMode ledLightModel_Special3, byte charIndex_SpecialLED3, Long timeout) {
        DeviceEntity deviceEntity = NettyServerHandler.CHANNEL_CACHE.get(channelId);
        if (deviceEntity != null) {
            Map<Byte, DeviceEntity.Label> labelMap = deviceEntity.getLabelMap();
            //特殊LED1模式 + 字符序号
            byte[] content = new byte[8];
            // Each special LED byte is a color value plus a character index, cut to one byte: a
            // color c with index 7 gives c + 7, and a sum above 255 wraps.
            content[0] = (byte) (ledLightModel_Special1.color + charIndex_SpecialLED1);
            content[1] = labelAddr;
            //指令类型
            content[2] = (byte) 0xA1;
            //灯模式
            content[3] = (byte) lightMode.color;
            //数字
            byte[] nums = DataUtil.toLH(num);
            content[4] = nums[0];
            content[5] = nums[1];
            //特殊LED2模式 + 字符序号
            content[6] = (byte) (ledLightModel_Special2.color + charIndex_SpecialLED2);
            //特殊LED3模式 + 字符序号
            content[7] = (byte) (ledLightModel_Special3.color + charIndex_SpecialLED3);

            DataFrame dataFrame = new DataFrame(UNI_CAST, 8, DataUtil.byteToHexString(content));
            byte[] data = DataFramFactory.pack(UNI_CAST, dataFrame);

            // As in updateTagScreen, the label, including the three special LED modes and indices,
            // is written and its flag and callback cleared before the frame goes out.
            DeviceEntity.Label label = labelMap.get(labelAddr);
            if (label == null) {
                label = DeviceEntity.Label.builder()
                        .labelAddr(labelAddr)
                        .lightMode(lightMode)
                        .num(num)
                        .ledLightMode1(ledLightModel_Special1)
                        .ledLightMode2(ledLightModel_Special2)
                        .ledLightMode3(ledLightModel_Special3)
                        .specialChar1(charIndex_SpecialLED1)
                        .specialChar2(charIndex_SpecialLED2)
                        .specialChar3(charIndex_SpecialLED3)
                        .flag(false)
                        .callback(false)
                        .build();
                labelMap.put(labelAddr, label);
            } else {
                label.setLightMode(lightMode);
                label.setNum(num);
                label.setLedLightMode1(ledLightModel_Special1);
                label.setLedLightMode2(ledLightModel_Special2);
                label.setLedLightMode3(ledLightModel_Special3);
                label.setSpecialChar1(charIndex_SpecialLED1);
                label.setSpecialChar2(charIndex_SpecialLED2);
                label.setSpecialChar3(charIndex_SpecialLED3);
                label.setFlag(false);
                label.setCallback(false);
            }

            long startTime = System.currentTimeMillis();
            sendData(channelId, data);

            // Same waiting rule: null means 3000 ms, and false comes back if no answer marks the
            // label in time.
            timeout = timeout == null ? 3000L : timeout;
            // 回调接口未回调的情况，阻塞时间大于timeout退出循环，返回结果
            while (System.currentTimeMillis() - startTime < timeout && !label.isCallback()) {
            }
            return label.isFlag();
        }
        log.error("channelId {} is not exists", channelId);
        return false;
    }

    /**
     * 获取标签物理地址
     *
     * @param channelId 通道id
     * @param start     标签起始地址
     */
    public static void getTagPhysicalAddr(String channelId, byte start) {
        DeviceEntity deviceEntity = NettyServerHandler.CHANNEL_CACHE.get(channelId);
        if (deviceEntity != null) {
            // Resets the address counter to start and replaces the label map with an empty one,
            // dropping every label recorded for this connection, before broadcasting the request;
            // later address assignments draw from the counter reset here.
            deviceEntity.setStart(start);
            deviceEntity.setIndex(start);
            deviceEntity.setLabelMap(new ConcurrentHashMap<>());
            byte[] content = new byte[8];
            // Only byte 2 is set; the rest of the broadcast payload stays zero.
            content[2] = (byte) 0xAA;
            DataFrame dataFrame = new DataFrame(BROAD_CAST, 8, DataUtil.byteToHexString(content));
            byte[] data = DataFramFactory.pack(BROAD_CAST, dataFrame);
            sendData(channelId, data);
        }
    }

    /**
     * 服务端发送 - 按钮指令(成功,失败)
     *
     * @param channelId 通道id
     * @param labelAddr 标签地址
     * @param type      指令类型
     * @param success   是否成功
     */
    public static void pushButtonConfirm(String channelId, byte labelAddr, int type, int success) {
        // No channel check here; sendData ignores an unknown or inactive id. type and success keep
        // only their low eight bits, so a type of 0x1A5 goes out as 0xA5.
        byte[] content = new byte[8];
        content[1] = labelAddr;
        content[2] = (byte) type;
        content[3] = (byte) success;
        DataFrame dataFrame = new DataFrame(UNI_CAST, 8, DataUtil.byteToHexString(content));
        byte[] data = DataFramFactory.pack(UNI_CAST, dataFrame);
        sendData(channelId, data);
    }

    /**
     * 服务端发送低电压报警确认指令
     *
     * @param channelId 通道id
     * @param success   是否成功
     */
    public static void batteryLowVTHConfirm(String channelId, int success) {
        // Broadcast carrying only the fixed byte 2 value and the success value truncated to one
        // byte in byte 3.
        byte[] content = new byte[8];
        content[2] = (byte) 0xC0;
        content[3] = (byte) success;
        DataFrame dataFrame = new DataFrame(BROAD_CAST, 8, DataUtil.byteToHexString(content));
        byte[] data = DataFramFactory.pack(BROAD_CAST, dataFrame);
        sendData(channelId, data);
    }

    /**
     * 服务端指定标签地址查看标签电量电压状态
     *
     * @param channelId 通道id
     * @param labelAddr 标签地址
     */
    public static void getBatteryVoltage(String channelId, byte labelAddr) {
        // Nothing is awaited or returned; the frame is only sent to the one label named in byte 1.
        byte[] content = new byte[8];
        content[1] = labelAddr;
        content[2] = (byte) 0xD0;
        DataFrame dataFrame = new DataFrame(UNI_CAST, 8, DataUtil.byteToHexString(content));
        byte[] data = DataFramFactory.pack(UNI_CAST, dataFrame);
        sendData(channelId, data);
    }

    /**
     * 服务端发送设置低电压报警阈值指令
     *
     * @param channelId 通道id
     * @param voltage   报警电压
     */
    public static void setUpBatteryLowVTH(String channelId, int voltage) {
        byte[] content = new byte[8];
        content[2] = (byte) 0xe0;
        // The voltage goes into bytes 3 and 4 as the first two bytes DataUtil.toLH returns, one
        // position earlier than the number in the screen commands.
        byte[] nums = DataUtil.toLH(voltage);
        content[3] = nums[0];
        content[4] = nums[1];
        DataFrame dataFrame = new DataFrame(BROAD_CAST, 8, DataUtil.byteToHexString(content));
        byte[] data = DataFramFactory.pack(BROAD_CAST, dataFrame);
        sendData(channelId, data);
    }

    /**
     * 服务端通知标签闪灯进入自检模式
     *
     * @param channelId 通道id
     * @param timeOut   等待时间，不传默认为3000
     * @return byte[] 自检标签地址
     */
    public static byte[] setSelfCheck(String channelId, Long timeOut) {
        byte[] content = new byte[8];
        content[2] = (byte) 0xF0;
        DataFrame dataFrame = new DataFrame(BROAD_CAST, 8, DataUtil.byteToHexString(content));
        byte[] data = DataFramFactory.pack(BROAD_CAST, dataFrame);
        // After sending, the caller sleeps the full wait (3000 ms when null) whether or not labels
        // respond, and an interrupt is rethrown as an unchecked exception.
        sendData(channelId, data);

        try {
            TimeUnit.MILLISECONDS.sleep(timeOut == null ? 3000L : timeOut);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        //收集自检的标签地址并返回，最小地址作为起始地址
        DeviceEntity deviceEntity = NettyServerHandler.CHANNEL_CACHE.get(channelId);
        if (deviceEntity != null) {
            // Collects the addresses of labels marked isSelfCheck; their order in the returned
            // array follows the map's iteration order, not address order.
            List<Byte> labelAddrs = deviceEntity.getLabelMap().values().stream()
                    .filter(DeviceEntity.Label::isSelfCheck)
                    .map(DeviceEntity.Label::getLabelAddr).collect(Collectors.toList());
            if (!labelAddrs.isEmpty()) {
                byte[] bytes = new byte[labelAddrs.size()];
                for (int i = 0; i < labelAddrs.size(); i++) {
                    bytes[i] = labelAddrs.get(i);
                }
                // The minimum compares signed byte values, so among addresses 3, 5 and (byte) 0x90
                // the start becomes 0x90, which is -112.
                Byte minAddr = labelAddrs.stream().min(Comparator.comparing(Byte::byteValue)).get();
                deviceEntity.setStart(minAddr);
                return bytes;
            }
        }
        // Empty array when the channel is unknown or no label reported self-check; start is then
        // left unchanged.
        return new byte[0];
    }
}
