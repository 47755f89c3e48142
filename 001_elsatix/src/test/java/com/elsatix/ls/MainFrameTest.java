/*
 * Drives the desktop MainFrame end to end. App.main builds and shows one frame, and reflection
 * takes it from App's private static mainFrame field. Each test types into the frame's inputs and
 * clicks buttons on the Swing event thread, then polls the log area, the connection table rows and
 * LabelBaseStation's tag fields until the expected effect appears. All tests share that one frame
 * and its log, so several tests clear logText first so that an older message cannot satisfy the
 * check. Every station a test starts is collected in STATIONS and closed once, after all tests.
 */
package com.elsatix.ls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatix.liansheng.sdk.enums.LightMode;
import com.elsatix.liansheng.sdk.socket.NettyServerHandler;
import com.elsatix.ls.model.ConnectEntity;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.LabelBaseStation;

/**
 * 桌面程序各功能：在 App 搭好的 MainFrame 上点按钮，对底座替身（stubs/LabelBaseStation）回环测试
 */
class MainFrameTest {

    /**
     * Set once in startApp and shared by every test except buttonsWithoutConnectionLogNoChannel,
     * which builds its own frame.
     */
    static MainFrame frame;

    /**
     * Tests never close their own stations; each one made through station() is closed by
     * stopStations.
     */
    static final List<LabelBaseStation> STATIONS = new ArrayList<>();

    @BeforeAll
    static void startApp() throws Exception {
        App.main(new String[0]);
        Field field = App.class.getDeclaredField("mainFrame");
        field.setAccessible(true);
        frame = (MainFrame) field.get(null);
        frame.ipInput.setText("127.0.0.1");
    }

    @AfterAll
    static void stopStations() throws Exception {
        for (LabelBaseStation station : STATIONS) {
            station.close();
        }
    }

    /**
     * invokeAndWait blocks until the button's listeners have returned on the event thread, so only
     * their synchronous effects are done afterwards; anything they start asynchronously still
     * needs waitFor.
     */
    static void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * Checks the condition up to 401 times with 400 sleeps of 25 ms, about 10 seconds, and asserts
     * on the last result, so a condition that never holds fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met;
        for (int i = 0; !(met = condition.getAsBoolean()) && i < 400; i++) {
            Thread.sleep(25);
        }
        assertTrue(met);
    }

    /**
     * Searches the whole log, so a line from an earlier click also matches unless logText was
     * cleared first.
     */
    static boolean logged(String text) {
        return frame.logText.getText().contains(text);
    }

    /**
     * Port 0 makes the OS pick a free port; the socket is closed on return, so the port is
     * expected to refuse a connection made right afterwards.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static LabelBaseStation station(int tags) throws Exception {
        LabelBaseStation station = new LabelBaseStation(tags);
        STATIONS.add(station);
        return station;
    }

    /**
     * Scans a copy of ctm.content and returns the first index whose port and state both match, or
     * -1; callers use that index as a table row, which relies on rows being in content order.
     */
    static int row(int port, String state) {
        List<ConnectEntity> rows = new ArrayList<>(frame.ctm.content);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getPort() == port && state.equals(rows.get(i).getState())) return i;
        }
        return -1;
    }

    // 连接新的底座替身并选中它的行
    static LabelBaseStation connectAndSelect() throws Exception {
        // Three tags, at addresses 1, 2 and 3.
        LabelBaseStation station = station(3);
        int port = station.listen(0);
        frame.portInput.setText(String.valueOf(port));
        click(frame.BConnect);
        // Waits for both sides: the frame's row turning 已连接 and the station's serve thread
        // printing 已连接, which is when the station's socket is set and station-initiated sends such
        // as push can reach the frame.
        waitFor(() -> row(port, "已连接") >= 0 && station.printed.stream().anyMatch(l -> l.startsWith("已连接")));
        // Selects just that row on the event thread; the button clicks that follow act on the
        // connection it holds.
        SwingUtilities.invokeAndWait(() -> frame.table.setRowSelectionInterval(row(port, "已连接"), row(port, "已连接")));
        return station;
    }

    @Test
    void windowOpensWithFivePanelsAndRegistersCallback() {
        assertTrue(frame.isShowing());
        List<String> titles = new ArrayList<>();
        for (Component c : frame.getContentPane().getComponents()) {
            if (c instanceof JPanel) titles.add(((TitledBorder) ((JPanel) c).getBorder()).getTitle());
        }
        // Only JPanel children of the content pane are counted, in order: client, loop test,
        // address assignment, light on/off test (single tag), acting as server; each must carry a
        // TitledBorder, or the cast throws.
        assertEquals(List.of("客户端", "循环测试", "分配地址", "亮灭灯测试（单个标签）", "作为服务器"), titles);
        // The frame must be the callback held by the NettyServerHandler singleton.
        assertSame(frame, NettyServerHandler.getInstance().getSdkCallback());
    }

    @Test
    void connectAddsRowForEachPortAndLogsFailure() throws Exception {
        int first = station(1).listen(0);
        int second = station(1).listen(0);
        // Two ports separated by | are expected to give one connected row each.
        frame.portInput.setText(first + "|" + second);
        click(frame.BConnect);
        waitFor(() -> row(first, "已连接") >= 0 && row(second, "已连接") >= 0);
        ConnectEntity entity = frame.ctm.getEntityByRow(row(first, "已连接"));
        assertEquals("127.0.0.1", entity.getIp());
        // The row's channelId is the key under which the SDK caches the channel.
        assertTrue(NettyServerHandler.CHANNEL_CACHE.containsKey(entity.getChannelId()));

        // Nobody listens on this port, so the connect fails and 连接失败 (connection failed) is
        // logged.
        frame.portInput.setText(String.valueOf(freePort()));
        click(frame.BConnect);
        waitFor(() -> logged("连接失败"));

        // 端口两侧的空格不碍事，非数字只提示
        int third = station(1).listen(0);
        // Spaces around the number are trimmed and it connects, while abc only logs 请输入整数 (please
        // enter an integer); the log is cleared first so an earlier message cannot satisfy the
        // check.
        frame.portInput.setText(" " + third + " |abc");
        frame.logText.setText("");
        click(frame.BConnect);
        waitFor(() -> row(third, "已连接") >= 0 && logged("请输入整数"));
    }

    @Test
    void disconnectTurnsSelectedRowDisconnected() throws Exception {
        LabelBaseStation station = connectAndSelect();
        // portInput still holds the single port that connectAndSelect wrote.
        int port = Integer.parseInt(frame.portInput.getText());
        click(frame.BDisconnect);
        // The row's state turns 断开连接 and the station's serve loop prints 连接断开 once its socket
        // closes.
        waitFor(() -> row(port, "断开连接") >= 0 && station.printed.stream().anyMatch(l -> l.startsWith("连接断开")));
    }

    @Test
    void lightOnOffAndExampleShowOnTag() throws Exception {
        LabelBaseStation station = connectAndSelect();
        LabelBaseStation.Tag tag = station.tag(1);
        frame.labelAddrInput.setText("1");
        frame.lightModeInput.setSelectedItem(LightMode.GREEN);
        frame.valueInput.setText("5");
        click(frame.BLightOn);
        // The station keeps color 2 for GREEN, the number 5 and zero in all three LED bytes, which
        // the log shows as TRUNOFF 0.
        waitFor(() -> logged("标签：1 亮灯参数：绿色 5 TRUNOFF 0 TRUNOFF 0 TRUNOFF 0"));
        assertEquals(List.of(2, 5, 0, 0, 0), List.of(tag.color, tag.num, tag.led0, tag.led6, tag.led7));

        // 千位以上的数字分到特殊LED，高位为空时显示19
        frame.valueInput.setText("5678");
        click(frame.BLightOn);
        waitFor(() -> tag.num == 678);
        // Worked example: 5678 leaves 678 on the main number, while the 5 goes to led6 as 0x45 and
        // the empty led0 and led7 show 19, as 0x40 + 19.
        assertEquals(List.of(0x40 + 19, 0x45, 0x40 + 19), List.of(tag.led0, tag.led6, tag.led7));

        click(frame.BExampleOn);
        waitFor(() -> tag.led0 == 0x80 + 10);
        assertEquals(List.of(0, 0x40 + 12, 0xC0 + 11), List.of(tag.color, tag.led6, tag.led7));

        // Switching off zeroes the color, the number and all three LED bytes.
        click(frame.BLightOff);
        waitFor(() -> tag.led0 == 0);
        assertEquals(List.of(0, 0, 0, 0), List.of(tag.color, tag.num, tag.led6, tag.led7));

        // A non-numeric address is rejected during the click itself, so no waitFor is needed
        // before the check.
        frame.labelAddrInput.setText("标签地址");
        frame.logText.setText("");
        click(frame.BLightOn);
        assertTrue(logged("请输入整数"));
    }

    @Test
    void buttonsWithoutConnectionLogNoChannel() throws Exception {
        // A second frame with no rows, initialised on the event thread; every button on it must
        // log exactly 无channelId (no channelId) and nothing else, since the whole log text is
        // compared.
        MainFrame empty = new MainFrame();
        SwingUtilities.invokeAndWait(empty::initUI);
        for (AbstractButton button : List.of(empty.BLightOn, empty.BLightOff, empty.BExampleOn, empty.BCheck, empty.BDisconnect,
                empty.BAddr, empty.BLightOnCycle, empty.BStop, empty.BLightOffCycle)) {
            empty.logText.setText("");
            click(button);
            assertEquals("无channelId\n", empty.logText.getText());
        }
        empty.dispose();
    }

    @Test
    void selfCheckLogsAnsweringTags() throws Exception {
        connectAndSelect();
        click(frame.BCheck);
        // 自检结果 (self-check result) 3 matches the three tags, each of which the station answers for
        // on a self-check.
        waitFor(() -> logged("自检结果： 3"));
    }

    @Test
    void addressesAreHandedOutFromStart() throws Exception {
        LabelBaseStation station = connectAndSelect();
        // Start 4 on a three-tag station hands out 4, 5 and 6, one address per tag, counting up.
        frame.addrStartInput.setValue(4);
        click(frame.BAddr);
        waitFor(() -> station.tag(4) != null && station.tag(5) != null && station.tag(6) != null);

        // 127 以上的地址也能单独亮灯
        frame.addrStartInput.setValue(200);
        click(frame.BAddr);
        waitFor(() -> station.tag(200) != null);
        frame.labelAddrInput.setText("200");
        frame.lightModeInput.setSelectedItem(LightMode.GREEN);
        frame.valueInput.setText("7");
        click(frame.BLightOn);
        waitFor(() -> station.tag(200).num == 7 && logged("标签：200 亮灯参数"));
    }

    @Test
    void cycleLightsTagsUntilStoppedThenSwitchesThemOff() throws Exception {
        LabelBaseStation station = connectAndSelect();
        // Waits until tag 3 has been shown at least twice, which shows the cycle repeats.
        frame.labelNumInput.setText("3");
        click(frame.BLightOnCycle);
        waitFor(() -> station.printed.stream().filter(l -> l.startsWith("标签 3 显示")).count() >= 2);
        click(frame.BStop);
        // The stop message is logged during the click itself.
        assertTrue(logged("停止：channelId"));
        // After 500 ms to let frames already in flight arrive, the station's printed count must
        // stay the same for another 600 ms, meaning no more frames are sent.
        Thread.sleep(500);
        int shown = station.printed.size();
        Thread.sleep(600);
        assertEquals(shown, station.printed.size());

        click(frame.BLightOffCycle);
        // Cycle-off must clear all five display fields on every tag.
        waitFor(() -> station.tags.stream().allMatch(t -> t.color == 0 && t.num == 0 && t.led0 == 0 && t.led6 == 0 && t.led7 == 0));
    }

    @Test
    void serverAcceptsBaseStationAndStops() throws Exception {
        frame.logText.setText("");
        // A non-numeric port only logs 请输入整数; the server is started afterwards with a real port.
        frame.serverPortInput.setText("端口号");
        click(frame.BServerStart);
        assertTrue(logged("请输入整数"));

        int port = freePort();
        frame.serverPortInput.setText(String.valueOf(port));
        click(frame.BServerStart);
        // The row count is taken before the station connects, so the incoming row is expected at
        // index rows, appended at the end.
        int rows = frame.ctm.getRowCount();
        LabelBaseStation station = station(1);
        // The server may not be listening yet when the click returns, so the connect is retried up
        // to 101 times, 50 ms apart, and the last IOException is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                station.connect("127.0.0.1", port);
                break;
            } catch (IOException notYetListening) {
                if (tries == 100) throw notYetListening;
                Thread.sleep(50);
            }
        }
        waitFor(() -> frame.ctm.getRowCount() == rows + 1);
        ConnectEntity incoming = frame.ctm.getEntityByRow(rows);
        assertEquals(List.of("127.0.0.1", "已连接"), List.of(incoming.getIp(), incoming.getState()));
        click(frame.BServerStop);
        // The entity read earlier is updated in place, so the same object reads 断开连接 after the
        // server stops.
        waitFor(() -> "断开连接".equals(incoming.getState()));
    }

    @Test
    void buttonPushSwitchesTagOff() throws Exception {
        LabelBaseStation station = connectAndSelect();
        LabelBaseStation.Tag tag = station.tag(2);
        frame.labelAddrInput.setText("2");
        frame.lightModeInput.setSelectedItem(LightMode.RED);
        frame.valueInput.setText("42");
        // One pass with a plain push and one with a TAL600 push; each time, the frame is expected
        // to answer the push by switching the tag off.
        for (boolean tal600 : new boolean[]{false, true}) {
            click(frame.BLightOn);
            waitFor(() -> tag.num == 42);
            station.push(2, tal600);
            waitFor(() -> tag.num == 0 && tag.color == 0);
        }
        // The station must have printed a confirmation for both push kinds: tag 2, result 1,
        // serial 4000 in hex.
        assertTrue(station.printed.contains("收到确认 B0 标签 2 结果 1 序列号 4000") && station.printed.contains("收到确认 B1 标签 2 结果 1 序列号 4000"));
    }

    @Test
    void exampleCopyLightsTagsOnHostFromSetting() throws Exception {
        LabelBaseStation station = station(2);
        int port = station.listen(0);
        // Runs the SDK's Test main in a separate JVM with the same classpath, pointed at the
        // station through the ls.host and ls.port system properties; it is destroyed in finally so
        // a failed wait does not leave it running.
        Process example = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Dls.host=127.0.0.1", "-Dls.port=" + port,
                "com.elsatix.liansheng.sdk.Test").inheritIO().start();
        try {
            waitFor(() -> station.tag(1).num == 80 && station.tag(2).num > 0);
        } finally {
            example.destroy();
        }
    }
}
