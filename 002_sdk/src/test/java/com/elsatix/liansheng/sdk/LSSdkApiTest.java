/*
 * Exercises LSSdkApi against LabelBaseStation over loopback. Each test gets a fresh three-tag
 * station and a synchronous client connection before it runs, and both are disconnected and closed
 * after it. SDK events reach the tests only through RECORDER, registered once as the SDK's
 * callback, which turns each callback into a line in the EVENTS queue that await consumes. Effects
 * on the station side are checked through its printed lines and tag fields, polled by waitFor. Two
 * tests start further JVMs with this classpath, to check that the process exits and that the
 * example program lights tags.
 */
package com.elsatix.liansheng.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatix.liansheng.sdk.callback.SDKCallback;
import com.elsatix.liansheng.sdk.enums.LEDLightMode;
import com.elsatix.liansheng.sdk.enums.LightMode;
import com.elsatix.liansheng.sdk.obj.DeviceEntity;
import com.elsatix.liansheng.sdk.socket.NettyServerHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.LabelBaseStation;

/**
 * SDK 各功能对底座替身（stubs/LabelBaseStation）的回环测试
 */
class LSSdkApiTest {

    /**
     * Lines are a kind followed by values joined with single spaces, so split(" ")[1] is the
     * channelId in connect and disconnect lines; the queue is cleared after each test.
     */
    static final BlockingQueue<String> EVENTS = new LinkedBlockingQueue<>();

    /**
     * The push, push600, low, voltage and vth lines omit the channelId, since each test has a
     * single connection that matters.
     */
    static final SDKCallback RECORDER = new SDKCallback() {
        public void connectCallback(String channelId, String ip, int port) {
            EVENTS.add("connect " + channelId + " " + ip + " " + port);
        }

        public void disconnectCallback(String channelId, String ip, int port) {
            EVENTS.add("disconnect " + channelId + " " + ip + " " + port);
        }

        public void pushButtonCallback(String channelId, byte labelAddr, LightMode lightMode, short num) {
            EVENTS.add("push " + labelAddr + " " + lightMode + " " + num);
        }

        public void pushButtonTAL600Callback(String channelId, byte labelAddr, LightMode lightMode, int num,
                                             LEDLightMode led1, byte char1, LEDLightMode led2, byte char2, LEDLightMode led3, byte char3) {
            EVENTS.add("push600 " + labelAddr + " " + lightMode + " " + num + " " + led1 + " " + char1 + " " + led2 + " " + char2 + " " + led3 + " " + char3);
        }

        public void batteryLowCallback(String channelId, byte labelAddr, float voltage) {
            EVENTS.add("low " + labelAddr + " " + voltage);
        }

        public void getVoltageCallback(String channelId, float voltage) {
            EVENTS.add("voltage " + voltage);
        }

        public void setupVTHCallback(String channelId, byte code) {
            EVENTS.add("vth " + code);
        }
    };

    LabelBaseStation station;

    int port;

    String channelId;

    @BeforeAll
    static void registerCallback() {
        // The SDK accepts only one callback (see secondCallbackIsRefused), so registration happens
        // once for the class rather than per test.
        LSSdkApi.setCallback(RECORDER);
    }

    @BeforeEach
    void connect() throws Exception {
        station = new LabelBaseStation(3);
        port = station.listen(0);
        // Both the connect event and the station's 已连接 line are awaited; the latter means the
        // station's socket is set, so station-initiated frames such as push or low can be sent.
        channelId = LSSdkApi.startClientSync("127.0.0.1", port, 3000L);
        await("connect " + channelId + " 127.0.0.1 " + port);
        waitFor(() -> station.printed.stream().anyMatch(l -> l.startsWith("已连接")));
    }

    @AfterEach
    void close() throws Exception {
        // The channel is disconnected before the station closes, and EVENTS is cleared last, after
        // this test's disconnect.
        LSSdkApi.disconnectClient(channelId);
        station.close();
        EVENTS.clear();
    }

    /**
     * Each poll waits up to 5 seconds; events that do not start with the prefix are dropped for
     * good, and the first match is returned, so it fails only after 5 quiet seconds.
     */
    static String await(String prefix) throws InterruptedException {
        for (String e; (e = EVENTS.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (e.startsWith(prefix)) return e;
        }
        throw new AssertionError("no event " + prefix);
    }

    /**
     * Up to 251 checks with 250 sleeps of 20 ms, about 5 seconds, asserting on the last result.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met;
        for (int i = 0; !(met = condition.getAsBoolean()) && i < 250; i++) {
            Thread.sleep(20);
        }
        assertTrue(met);
    }

    // 收集 slf4j-simple 在动作期间写到 System.err 的日志，直到出现 text
    static void awaitLogged(String text, Callable<?> action) throws Exception {
        // The original stream is restored in finally, even if the action or the wait throws;
        // autoflush makes each written line visible to the polled toString at once.
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(logged, true));
        try {
            action.call();
            waitFor(() -> logged.toString().contains(text));
        } finally {
            System.setErr(err);
        }
    }

    // 用本测试的类路径另起一个 JVM
    static Process java(String... args) throws IOException {
        // Uses the java launcher of the running JDK plus this classpath, then the given arguments;
        // inheritIO sends the child's output to this console.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).inheritIO().start();
    }

    // 作为服务端启停之后主线程结束，进程应随之退出
    public static void main(String[] args) {
        // The parent test only asserts that this JVM exits within 20 seconds after the server has
        // started and stopped.
        NettyServerHandler.getInstance();
        LSSdkApi.startServer(Integer.parseInt(args[0]));
        LSSdkApi.stopServer(Integer.parseInt(args[0]));
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void secondCallbackIsRefused() {
        // RECORDER was already registered in registerCallback, so a second registration throws.
        assertThrows(RuntimeException.class, () -> LSSdkApi.setCallback(RECORDER));
    }

    @Test
    void clientSyncRegistersChannelAndRefusedConnectionThrows() throws Exception {
        assertNotNull(NettyServerHandler.CHANNEL_CACHE.get(channelId));
        int closed = freePort();
        // The freed port refuses, so the synchronous connect throws instead of returning an id.
        assertThrows(Exception.class, () -> LSSdkApi.startClientSync("127.0.0.1", closed, 1000L));

        // 等待连接时被中断：保留中断标志和原因
        Thread.currentThread().interrupt();
        try {
            // With the interrupt flag already set, the wait must end in a RuntimeException caused
            // by InterruptedException; Thread.interrupted in finally both checks that the flag was
            // restored and clears it for later tests.
            RuntimeException interrupted = assertThrows(RuntimeException.class, () -> LSSdkApi.startClientSync("127.0.0.1", port, 1000L));
            assertTrue(interrupted.getCause() instanceof InterruptedException);
        } finally {
            assertTrue(Thread.interrupted());
        }
    }

    @Test
    void clientConnectsToEachPort() throws Exception {
        LabelBaseStation second = new LabelBaseStation(1);
        int secondPort = second.listen(0);
        // Connects asynchronously, one connection per port; the two connect events may come in
        // either order, so both orders are accepted.
        LSSdkApi.startClient("127.0.0.1", port, secondPort);
        String a = await("connect ");
        String b = await("connect ");
        assertTrue(a.endsWith(" " + port) && b.endsWith(" " + secondPort) || a.endsWith(" " + secondPort) && b.endsWith(" " + port));
        for (String e : new String[]{a, b}) {
            LSSdkApi.disconnectClient(e.split(" ")[1]);
        }
        second.close();
        int closed = freePort();
        // A refused port only produces the log line UnConnection To host:port, with no exception
        // from startClient.
        awaitLogged("UnConnection To 127.0.0.1:" + closed, () -> {
            LSSdkApi.startClient("127.0.0.1", closed);
            return null;
        });
    }

    @Test
    void disconnectClosesChannelAndUnknownIdIsTrue() throws Exception {
        // true both for a live channel and for an id that was never cached.
        assertTrue(LSSdkApi.disconnectClient(channelId));
        await("disconnect " + channelId + " 127.0.0.1 " + port);
        waitFor(() -> station.printed.stream().anyMatch(l -> l.startsWith("连接断开")));
        assertTrue(LSSdkApi.disconnectClient("unknown"));
    }

    @Test
    void serverAcceptsBaseStationsAndStops() throws Exception {
        int serverPort = freePort();
        LSSdkApi.startServer(serverPort);
        LabelBaseStation incoming = new LabelBaseStation(1);
        incoming.connect("127.0.0.1", serverPort);
        String id = await("connect ").split(" ")[1];
        // 解不开的短帧：记下原因
        try (Socket raw = new Socket("127.0.0.1", serverPort)) {
            // Three bytes are shorter than a 13-byte frame, so the SDK logs unpack error.
            awaitLogged("unpack error", () -> {
                raw.getOutputStream().write(new byte[]{(byte) 0x88, 0, 0});
                return null;
            });
        }
        // Stopping the server ends the station's accepted channel, which yields its disconnect
        // event.
        LSSdkApi.stopServer(serverPort);
        await("disconnect " + id);

        // A JVM ends once only daemon threads remain, so exiting within 20 seconds shows that
        // starting and stopping the server leaves no other thread running.
        Process alone = java(LSSdkApiTest.class.getName(), String.valueOf(freePort()));
        try {
            assertTrue(alone.waitFor(20, TimeUnit.SECONDS));
        } finally {
            alone.destroy();
        }
    }

    @Test
    void updateTagScreenAnswersPromptlyAndFailsWithoutAnswer() throws Exception {
        long start = System.currentTimeMillis();
        // Blocks until the station answers tag 2 and returns true well inside its 5000 ms limit,
        // under 2 seconds.
        assertTrue(LSSdkApi.updateTagScreen(channelId, (byte) 2, LightMode.GREEN, 9527, 5000L));
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertEquals(LightMode.GREEN.color, station.tag(2).color);
        assertEquals(9527, station.tag(2).num);

        start = System.currentTimeMillis();
        // Tag 9 does not exist, so the station does not answer; the call waits the full 300 ms and
        // returns false. An unknown channel also gives false.
        assertFalse(LSSdkApi.updateTagScreen(channelId, (byte) 9, LightMode.RED, 1, 300L));
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertFalse(LSSdkApi.updateTagScreen("unknown", (byte) 1, LightMode.RED, 1, 300L));
    }

    @Test
    void updateTagScreenTal600SendsSpecialLeds() throws Exception {
        // The three special LEDs land in led0, led6 and led7: YELLOW with 7 gives 0xC7, RED with 5
        // gives 0x45, and GREEN with 19 gives 0x80 + 19.
        long start = System.currentTimeMillis();
        assertTrue(LSSdkApi.updateTagScreen_TAL600(channelId, (byte) 1, LightMode.RED, 1000, LEDLightMode.YELLOW, (byte) 7,
                LEDLightMode.RED, (byte) 5, LEDLightMode.GREEN, (byte) 19, 5000L));
        assertTrue(System.currentTimeMillis() - start < 2000);
        LabelBaseStation.Tag tag = station.tag(1);
        assertEquals(1000, tag.num);
        assertEquals(0xC7, tag.led0);
        assertEquals(0x45, tag.led6);
        assertEquals(0x80 + 19, tag.led7);
        assertFalse(LSSdkApi.updateTagScreen_TAL600(channelId, (byte) 9, LightMode.RED, 1, LEDLightMode.RED, (byte) 1,
                LEDLightMode.RED, (byte) 1, LEDLightMode.RED, (byte) 1, 300L));
    }

    @Test
    void physicalAddressesAreHandedOutFromStart() throws Exception {
        // Handing out from 5 on three tags gives 5, 6 and 7 in the station's tag order; the first
        // tag's MAC, 11 22 33 44 55 60, is stored as the hex text 112233445560, and index 8 is the
        // next address after 5 + 3.
        LSSdkApi.getTagPhysicalAddr(channelId, (byte) 5);
        waitFor(() -> station.tags.stream().mapToInt(t -> t.addr).sorted().boxed().toList().equals(Arrays.asList(5, 6, 7)));
        DeviceEntity device = NettyServerHandler.CHANNEL_CACHE.get(channelId);
        assertEquals("112233445560", device.getLabelMap().get((byte) 5).getMac());
        assertEquals(8, device.getIndex());
        // Address 7 went to the third tag, so lighting 7 must change station.tags.get(2).
        assertTrue(LSSdkApi.updateTagScreen(channelId, (byte) 7, LightMode.RED, 3, 3000L));
        assertEquals(3, station.tags.get(2).num);
    }

    @Test
    void selfCheckReturnsAnsweringTagsAndSmallestBecomesStart() throws Exception {
        // 先亮灯创建的标签也要记住其地址
        assertTrue(LSSdkApi.updateTagScreen(channelId, (byte) 3, LightMode.RED, 1, 3000L));
        // Returns the addresses that answered within 500 ms, sorted here because their order is
        // not fixed; the smallest, 1, becomes the device's start.
        byte[] found = LSSdkApi.setSelfCheck(channelId, 500L);
        Arrays.sort(found);
        assertArrayEquals(new byte[]{1, 2, 3}, found);
        assertEquals(1, NettyServerHandler.CHANNEL_CACHE.get(channelId).getStart());
        // An unknown channel gives an empty array.
        assertEquals(0, LSSdkApi.setSelfCheck("unknown", 10L).length);
    }

    @Test
    void batteryVoltageReachesCallback() throws Exception {
        // Tag 2 holds 300 - 10 * 1 = 290, which the station sends unscaled; the voltage callback
        // reports 290.0.
        LSSdkApi.getBatteryVoltage(channelId, (byte) 2);
        assertEquals("voltage 290.0", await("voltage"));
    }

    @Test
    void lowVoltageThresholdIsSetAndAnswered() throws Exception {
        // The station stores 330 and answers result 1, which arrives as vth code 1.
        LSSdkApi.setUpBatteryLowVTH(channelId, 330);
        assertEquals("vth 1", await("vth"));
        assertEquals(330, station.vth);
    }

    @Test
    void batteryLowAlarmReachesCallbackAndIsConfirmed() throws Exception {
        // Tag 3 holds 300 - 10 * 2 = 280, which the alarm callback reports in volts as 2.8; the
        // confirmation reaches the station as tag 0, result 1, serial 0.
        station.batteryLow(3);
        assertEquals("low 3 2.8", await("low"));
        LSSdkApi.batteryLowVTHConfirm(channelId, 1);
        waitFor(() -> station.printed.contains("收到确认 C0 标签 0 结果 1 序列号 0"));
    }

    @Test
    void buttonPushesAreConfirmedAndDecoded() throws Exception {
        // Lights tag 1 first so that the push carries its color and number back.
        assertTrue(LSSdkApi.updateTagScreen_TAL600(channelId, (byte) 1, LightMode.YELLOW, 300, LEDLightMode.GREEN, (byte) 10,
                LEDLightMode.RED, (byte) 12, LEDLightMode.TRUNOFF, (byte) 11, 3000L));
        station.push(1, false);
        // A plain push decodes the color and number and is confirmed as B0, tag 1, result 1,
        // serial 4000 in hex.
        assertEquals("push 1 YELLOW 300", await("push "));
        waitFor(() -> station.printed.contains("收到确认 B0 标签 1 结果 1 序列号 4000"));

        station.push(1, true);
        // 特殊LED依次取自 content[6]、content[7]、content[0]
        assertEquals("push600 1 YELLOW 300 RED 12 TRUNOFF 11 GREEN 10", await("push600"));
        waitFor(() -> station.printed.contains("收到确认 B1 标签 1 结果 1 序列号 4000"));
    }

    @Test
    void loginRegistersChannelAndKeepAliveArrives() throws Exception {
        // Login from the station must replace the cached DeviceEntity for the same channelId with
        // a new object; after that, the station counts each lone zero byte it reads as a
        // keep-alive.
        DeviceEntity before = NettyServerHandler.CHANNEL_CACHE.get(channelId);
        station.command("login");
        waitFor(() -> NettyServerHandler.CHANNEL_CACHE.get(channelId) != before);
        assertNotNull(NettyServerHandler.CHANNEL_CACHE.get(channelId));
        waitFor(() -> station.keepAlives.get() > 0);
    }

    @Test
    void exampleLightsTagsOnHostFromSetting() throws Exception {
        // Ends this test's connection so that the example's connection is the one the station
        // talks to; disconnecting again in close still returns true.
        LSSdkApi.disconnectClient(channelId);
        Process example = java("-Dls.host=127.0.0.1", "-Dls.port=" + port, "com.elsatix.liansheng.sdk.Test");
        try {
            // The example program must show 1000 on tag 1 and 9527 on tag 2; it is destroyed in
            // finally either way.
            waitFor(() -> station.tag(1).num == 1000 && station.tag(2).num == 9527);
        } finally {
            example.destroy();
        }
    }
}
