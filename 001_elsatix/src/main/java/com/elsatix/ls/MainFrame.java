/*
 * Swing test console that drives tag labels and light strips through the static LSSdkApi calls and
 * also receives that SDK's events as an SDKCallback. initUI builds a fixed-position window with
 * the connection table and log on the left and titled panels on the right for client connection,
 * cycle tests, address assignment, single-label lighting and a server port. Button listeners check
 * the text inputs, take the ConnectEntity of the selected table row and pass the work to a helper
 * that wraps one SDK call in a SwingWorker, so the call runs off the event thread and failures are
 * written to the log. The connect and disconnect callbacks fill the ConnectTableModel that the
 * other actions read their channel id from. The volatile cycleOn flag is shared between the
 * lighting cycle worker and every action that should halt it.
 */
package com.elsatix.ls;

import com.elsatix.liansheng.sdk.LSSdkApi;
import com.elsatix.liansheng.sdk.callback.SDKCallback;
import com.elsatix.liansheng.sdk.enums.LEDLightMode;
import com.elsatix.liansheng.sdk.enums.LightMode;
import com.elsatix.ls.model.ConnectEntity;
import com.elsatix.ls.model.ConnectTableModel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

public class MainFrame extends JFrame implements SDKCallback {

    /**
     * Shared between worker threads and the event thread, which is why it is volatile. lightCycle
     * sets it to true and keeps looping while it stays true. The Stop button, the single-label
     * buttons, lightCycleOff and any failed or unsuccessful screen update clear it.
     */
    volatile Boolean cycleOn = false;

    //client panel//
    JTextField ipInput = new JTextField();
    JTextField portInput = new JTextField();
    JButton BConnect = new JButton();
    JTextArea logText = new JTextArea();
    JScrollPane scrollPane = new JScrollPane();
    /**
     * Holds one ConnectEntity per reported connection. Every listener that talks to a device takes
     * the channel id from the row that is selected in table.
     */
    ConnectTableModel ctm = new ConnectTableModel();
    JTable table = new JTable(ctm);
    JButton BCheck = new JButton();
    JButton BDisconnect = new JButton();

    //Light panel//
    JTextField labelAddrInput = new JTextField();
    /**
     * Lists every LightMode constant. The LightOn branch casts the selected item back to
     * LightMode.
     */
    JComboBox lightModeInput = new JComboBox(LightMode.values());
    JTextField valueInput = new JTextField();
    JButton BLightOn = new JButton();
    JButton BLightOff = new JButton();
    JButton BExampleOn = new JButton();

    //Cycle panel//
    JButton BLightOnCycle = new JButton();
    JButton BLightOffCycle = new JButton();
    /**
     * Limits the start address for assignment to 1..255 in steps of 1. The value is later narrowed
     * to a byte, so 255 is sent as the byte -1.
     */
    SpinnerNumberModel nModel = new SpinnerNumberModel(1,1,255,1);
    JSpinner addrStartInput = new JSpinner(nModel);
    JButton BAddr = new JButton();
    JTextField labelNumInput = new JTextField();
    JButton BStop = new JButton();

    //Server panel//
    JTextField serverPortInput = new JTextField();
    JButton BServerStart = new JButton();
    JButton BServerStop = new JButton();

    //panel//
    JPanel serverPanel = new JPanel();
    JPanel lightPanel = new JPanel();
    JPanel addrPanel = new JPanel();
    JPanel cyclePanel = new JPanel();
    JPanel clientPanel = new JPanel();


    /**
     * Builds nothing. The window stays empty and hidden until initUI is called.
     */
    public MainFrame() {}

    /**
     * Lays out every component by absolute pixel bounds and wires each button to its listener. The
     * frame becomes visible only at the last step, after all panels have been added.
     */
    public void initUI() {
        this.setSize(1200, 700);
        this.setTitle("标签与灯带测试");
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        // With a null layout, components only appear where setBounds places them. The same holds
        // inside each panel, which is also given a null layout further down.
        this.setLayout(null);
        this.setResizable(false);

        Font font = new Font("宋体", Font.BOLD, 14);

        //client panel//
        JLabel lIp = new JLabel("Ip:");
        lIp.setBounds(20, 20, 100, 27);
        clientPanel.add(lIp);

        ipInput.setBounds(50, 20, 130, 27);
        ipInput.setFont(font);
        ipInput.setEditable(true);
        ipInput.setText("192.168.224.53");
        clientPanel.add(ipInput);

        JLabel lPort = new JLabel("port:");
        lPort.setBounds(200, 20, 100, 27);
        clientPanel.add(lPort);

        portInput.setBounds(240, 20, 100, 27);
        portInput.setFont(font);
        portInput.setEditable(true);
        portInput.setText("4001");
        clientPanel.add(portInput);

        BConnect.setBounds(360, 20, 80, 27);
        BConnect.setFont(font);
        BConnect.setText("连接");
        BConnect.setActionCommand("connect");
        BConnect.addActionListener(new ButtonClickListener());
        clientPanel.add(BConnect);

        // The log takes text from both the event thread and the worker threads. Wrapping keeps
        // long status lines inside the 400-pixel-wide scroll pane.
        logText.setLineWrap(true);
        JScrollPane logScroll = new JScrollPane(logText);
        logScroll.setBounds(15, 130, 400, 500);
        this.add(logScroll);
        logScroll.setWheelScrollingEnabled(true);

        // Single selection ensures that getSelectedRow names exactly one connection for the
        // per-channel actions.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().setSelectionInterval(0, 0);
        JScrollPane tableScroll = new JScrollPane(table);
        tableScroll.setBounds(15, 25, 400, 70);
        this.add(tableScroll);

        BDisconnect.setBounds(480, 20, 80, 27);
        BDisconnect.setFont(font);
        BDisconnect.setText("断联");
        BDisconnect.setActionCommand("check");
        BDisconnect.addActionListener(new BDisconnectClickListener());
        clientPanel.add(BDisconnect);

        //Light panel//
        labelAddrInput.setBounds(100, 20, 80, 27);
        labelAddrInput.setFont(font);
        labelAddrInput.setText("标签地址");
        lightPanel.add(labelAddrInput);

        JLabel lMode = new JLabel("亮灯颜色:");
        lMode.setBounds(220, 20, 100, 27);
        lightPanel.add(lMode);

        lightModeInput.setBounds(300, 20, 80, 27);
        lightPanel.add(lightModeInput);

        JLabel lNum = new JLabel("显示数字:");
        lNum.setBounds(400, 20, 100, 27);
        lightPanel.add(lNum);

        valueInput.setBounds(480, 20, 80, 27);
        valueInput.setFont(font);
        valueInput.setText("显示数字");
        lightPanel.add(valueInput);

        BLightOn.setBounds(20, 60, 80, 27);
        BLightOn.setFont(font);
        BLightOn.setText("亮灯");
        BLightOn.setActionCommand("LightOn");
        BLightOn.addActionListener(new BLightOnClickListener());
        lightPanel.add(BLightOn);

        BLightOff.setBounds(120, 60, 80, 27);
        BLightOff.setFont(font);
        BLightOff.setActionCommand("LightOff");
        BLightOff.setText("灭灯");
        // LightOn, LightOff and Example share one listener class, which branches on the action
        // command set on each button.
        BLightOff.addActionListener(new BLightOnClickListener());
        lightPanel.add(BLightOff);

        BExampleOn.setBounds(220, 60, 100, 27);
        BExampleOn.setActionCommand("Example");
        BExampleOn.setText("显示abc");
        BExampleOn.addActionListener(new BLightOnClickListener());
        lightPanel.add(BExampleOn);

        //Addr Panel//
        JLabel lAddrs = new JLabel("起始地址:");
        lAddrs.setBounds(20, 20, 100, 27);
        addrPanel.add(lAddrs);

        addrStartInput.setBounds(100, 20, 80, 27);
        addrStartInput.setFont(font);
        addrPanel.add(addrStartInput);

        BAddr.setBounds(220, 20, 100, 27);
        BAddr.setText("分配地址");
        BAddr.setFont(font);
        BAddr.addActionListener(new BAddrClickListener());
        addrPanel.add(BAddr);

        //Cycle panel//
        JLabel lNums = new JLabel("标签数量:");
        lNums.setBounds(20, 20, 100, 27);
        cyclePanel.add(lNums);

        labelNumInput.setBounds(100, 20, 80, 27);
        labelNumInput.setFont(font);
        labelNumInput.setText("标签数量");
        cyclePanel.add(labelNumInput);

        BCheck.setBounds(200, 20, 80, 27);
        BCheck.setFont(font);
        BCheck.setText("自检");
        BCheck.setActionCommand("check");
        BCheck.addActionListener(new BCheckClickListener());
        cyclePanel.add(BCheck);

        BLightOnCycle.setBounds(290, 20, 100, 27);
        BLightOnCycle.setFont(font);
        BLightOnCycle.setText("循环亮灯");
        BLightOnCycle.setActionCommand("On");
        BLightOnCycle.addActionListener(new BCycleListener());
        cyclePanel.add(BLightOnCycle);

        BStop.setBounds(390, 20, 100, 27);
        BStop.setFont(font);
        BStop.setText("停止");
        BStop.setActionCommand("Stop");
        // Stop sits in the cycle panel but goes to BLightOnClickListener, where the "Stop" command
        // only clears cycleOn.
        BStop.addActionListener(new BLightOnClickListener());
        cyclePanel.add(BStop);

        BLightOffCycle.setBounds(490, 20, 100, 27);
        BLightOffCycle.setFont(font);
        BLightOffCycle.setText("循环灭灯");
        BLightOffCycle.setActionCommand("Off");
        BLightOffCycle.addActionListener(new BCycleListener());
        cyclePanel.add(BLightOffCycle);

        //Server panel//
        serverPortInput.setBounds(80, 20, 80, 27);
        serverPortInput.setFont(font);
        serverPortInput.setText("端口号");
        serverPanel.add(serverPortInput);

        BServerStart.setBounds(180, 20, 80, 27);
        BServerStart.setFont(font);
        BServerStart.setText("启动");
        BServerStart.setActionCommand("Start");
        BServerStart.addActionListener(new BServerClickListener());
        serverPanel.add(BServerStart);

        BServerStop.setBounds(280, 20, 80, 27);
        BServerStop.setFont(font);
        BServerStop.setText("停止");
        BServerStop.setActionCommand("Stop");
        BServerStop.addActionListener(new BServerClickListener());
        serverPanel.add(BServerStop);

        //panel set//
        clientPanel.setBounds(500, 20, 600, 80);
        TitledBorder tbClient = BorderFactory.createTitledBorder("客户端");
        clientPanel.setLayout(null);
        tbClient.setTitleJustification(TitledBorder.LEFT);
        clientPanel.setBorder(tbClient);
        this.add(clientPanel);

        cyclePanel.setBounds(500, 150, 600, 80);
        TitledBorder tbCycle = BorderFactory.createTitledBorder("循环测试");
        cyclePanel.setLayout(null);
        tbCycle.setTitleJustification(TitledBorder.LEFT);
        cyclePanel.setBorder(tbCycle);
        this.add(cyclePanel);

        addrPanel.setBounds(500, 250, 600, 80);
        TitledBorder tbAddr = BorderFactory.createTitledBorder("分配地址");
        addrPanel.setLayout(null);
        tbAddr.setTitleJustification(TitledBorder.LEFT);
        addrPanel.setBorder(tbAddr);
        this.add(addrPanel);

        lightPanel.setBounds(500, 350, 600, 150);
        TitledBorder tbLight = BorderFactory.createTitledBorder("亮灭灯测试（单个标签）");
        lightPanel.setLayout(null);
        tbLight.setTitleJustification(TitledBorder.LEFT);
        lightPanel.setBorder(tbLight);
        JLabel lAddr = new JLabel("标签地址:");
        lAddr.setBounds(20, 20, 100, 27);
        lightPanel.add(lAddr);
        this.add(lightPanel);

        serverPanel.setBounds(500, 500, 600, 100);
        TitledBorder tbServer = BorderFactory.createTitledBorder("作为服务器");
        serverPanel.setLayout(null);
        tbServer.setTitleJustification(TitledBorder.LEFT);
        serverPanel.setBorder(tbServer);
        JLabel lServer = new JLabel("端口号:");
        lServer.setBounds(20, 20, 100, 27);
        serverPanel.add(lServer);
        this.add(serverPanel);

        this.setVisible(true);
    }

    /**
     * Connect handler. The port field may hold several ports separated by "|". For example,
     * "4001|4002" starts two separate connection workers to the same IP, one per trimmed port.
     */
    private class ButtonClickListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            logText.append("开始连接\n");
            String[] ports = portInput.getText().split("\\|");
            for(String port : ports){
                System.out.println(port);
                try {
                    // startClientSync returns a worker that has not started, so execute is called
                    // here. A port that does not parse logs the integer prompt and the loop moves
                    // on to the next port.
                    startClientSync(ipInput.getText(), Integer.parseInt(port.trim()), 10000L).execute();
                } catch (NumberFormatException ne) {
                    logText.append("请输入整数\n");
                }
            }
        }
    }

    /**
     * Start and Stop share this listener. The port is parsed before the command is checked, so
     * stopping the server also needs a valid integer in the field.
     */
    private class BServerClickListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            int num = 0;
            try {
                num = Integer.parseInt(serverPortInput.getText());
            } catch (NumberFormatException ne) {
                logText.append("请输入整数\n");
                return;
            }
            if ("Start".equals(command)) {
                logText.append("开始启动服务端\n");
                // startServer and stopServer return workers that have not started, which is why
                // the caller calls execute.
                startServer(num).execute();
            } else {
                logText.append("开始关闭服务端\n");
                stopServer(num).execute();
            }
        }
    }

    private class BCheckClickListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Each per-channel action returns early on an empty table, because no ConnectEntity
            // exists to supply a channel id.
            if (ctm.getRowCount() == 0) {
                logText.append("无channelId\n");
                return;
            }
            ConnectEntity ce = ctm.getEntityByRow(table.getSelectedRow());
            logText.append("开始自检：channelId: " + ce.getChannelId() + " ip:" + ce.getIp() + " port:" + ce.getPort() + "\n");
            try {
                // setSelfCheck starts its own worker, so the returned worker is ignored here. The
                // declared IOException is only logged as a stack trace.
                setSelfCheck(ce.getChannelId(), 4000L);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private class BDisconnectClickListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (ctm.getRowCount() == 0) {
                logText.append("无channelId\n");
                return;
            }
            ConnectEntity ce = ctm.getEntityByRow(table.getSelectedRow());
            logText.append("开始断联：channelId: " + ce.getChannelId() + "\n");
            try {
                disconnectClient(ce.getChannelId());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Handles Stop, LightOn, LightOff and Example for one label on the selected channel. Only
     * LightOn reads the display number, so the other commands send 0. The label address must parse
     * to 0..255, otherwise the integer prompt is logged and nothing is sent.
     */
    private class BLightOnClickListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            if (ctm.getRowCount() == 0) {
                logText.append("无channelId\n");
                return;
            }
            // Stop only clears cycleOn. A running lightCycle notices this when its current pass
            // over the labels ends.
            if ("Stop".equals(command)) {
                cycleOn = false;
                logText.append("停止：channelId: " + ctm.getEntityByRow(table.getSelectedRow()).getChannelId() + "\n");
                return;
            }
            int num = 0;
            byte labelAddr = 0;
            try {
                if("LightOn".equals(command)){
                    num = Integer.parseInt(valueInput.getText());
                }
                int addr = Integer.parseInt(labelAddrInput.getText());
                if (addr < 0 || addr > 255) {
                    throw new NumberFormatException();
                }
                // Narrowing keeps the low eight bits. For example, 200 becomes the byte -56, and
                // the log in updateTagScreen_TAL600 masks it with 0xFF to print 200 again.
                labelAddr = (byte) addr;
            } catch (NumberFormatException ne) {
                logText.append("请输入整数\n");
                return;
            }
            // A manual send clears cycleOn so that a running cycle does not keep overwriting the
            // label being tested.
            cycleOn = false;
            ConnectEntity ce = ctm.getEntityByRow(table.getSelectedRow());
            logText.append("下发亮灭灯：channelId: " + ce.getChannelId() + " ip:" + ce.getIp() + " port:" + ce.getPort() + "\n");
            switch (command) {
                case "LightOn":
                    // Numbers from 1000 to 999999 are split into their lower three digits plus one
                    // digit per special LED. Trace for 123456: num123 = 456, num4 = 3, num5 = 2,
                    // num6 = 1. Trace for 1234: num123 = 234, num4 = 1, and num5 and num6 get 19
                    // because the quotient has already reached 0.
                    if (num >= 1000 && num <= 999999) {
                        int num123 = num % 1000;
                        num /= 1000;
                        int num4 = num % 10;
                        num /= 10;
                        int num5 = num==0 ? 19 : num % 10;
                        num /= 10;
                        int num6 = num==0 ? 19 : num % 10;
                        // The digits go out in the order num6, num4, num5 for special LEDs 1, 2
                        // and 3, all in RED, with the lower three digits as the main number.
                        updateTagScreen_TAL600(ce.getChannelId(), labelAddr, (LightMode) lightModeInput.getSelectedItem(),
                                num123, LEDLightMode.RED, (byte)num6, LEDLightMode.RED, (byte)num4, LEDLightMode.RED,
                                (byte)num5, 3000L);
                    } else {
                        // Outside 1000..999999, the number is sent unchanged and all three special
                        // LEDs are turned off with index 0.
                        updateTagScreen_TAL600(ce.getChannelId(), labelAddr, (LightMode) lightModeInput.getSelectedItem(), num,
                                LEDLightMode.TRUNOFF, (byte)0, LEDLightMode.TRUNOFF, (byte)0, LEDLightMode.TRUNOFF,
                                (byte)0, 3000L);
                    }
                    break;
                case "LightOff":
                    updateTagScreen_TAL600(ce.getChannelId(), labelAddr, LightMode.TUNEOFF, 0, LEDLightMode.TRUNOFF,
                            (byte)0, LEDLightMode.TRUNOFF, (byte)0, LEDLightMode.TRUNOFF, (byte)0, 3000L);
                    break;
                case "Example":
                    // Fixed demo pattern: the main display uses TUNEOFF with 0, and the three
                    // special LEDs are GREEN, RED and YELLOW with indexes 10, 12 and 11.
                    updateTagScreen_TAL600(ce.getChannelId(), labelAddr, LightMode.TUNEOFF, 0, LEDLightMode.GREEN,
                            (byte)10, LEDLightMode.RED, (byte)12, LEDLightMode.YELLOW, (byte)11, 3000L);
                    break;

            }
        }
    }

    private class BAddrClickListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (ctm.getRowCount() == 0) {
                logText.append("无channelId\n");
                return;
            }
            ConnectEntity ce = ctm.getEntityByRow(table.getSelectedRow());
            // The spinner model allows only 1..255, so the cast to Integer and then to byte never
            // fails. Values above 127 go out as negative bytes.
            int addr = (Integer)addrStartInput.getValue();
            logText.append("开始分配地址：channelId: " + ce.getChannelId() + "\n");
            getTagPhysicalAddr(ce.getChannelId(), (byte)addr);
        }
    }

    /**
     * Starts or stops cycling over labels 1..N, where N is read from the label-count field. A
     * non-integer count is rejected before any worker starts.
     */
    private class BCycleListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            if (ctm.getRowCount() == 0) {
                logText.append("无channelId\n");
                return;
            }
            int num = 0;
            try {
                num = Integer.parseInt(labelNumInput.getText());
            } catch (NumberFormatException ne) {
                logText.append("请输入整数\n");
                return;
            }
            ConnectEntity ce = ctm.getEntityByRow(table.getSelectedRow());
            String channelId = ce.getChannelId();

            switch (command) {
                case "On":
                    logText.append("开始循环亮灯：channelId: " + channelId + " ip:" + ce.getIp() + " port:" + ce.getPort() + "\n");
                    lightCycle(channelId, num);
                    break;
                case "Off":
                    logText.append("开始循环灭灯：channelId: " + channelId + " ip:" + ce.getIp() + " port:" + ce.getPort() + "\n");
                    lightCycleOff(channelId, num);
                    break;
            }
        }
    }

    /**
     * Returns the worker without starting it, so the caller must call execute. A failure is logged
     * and rethrown, and SwingWorker keeps the rethrown exception for get.
     */
    private SwingWorker<Void, Void> startClientSync(String host, int port, Long timeOut) {
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    LSSdkApi.startClientSync(host, port, timeOut);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logText.append("连接失败\n");
                    throw ex;
                }
                return null;
            }
        };
        return worker;
    }

    /**
     * Starts itself before returning, so callers must not start it again. Only the length of the
     * array returned by the SDK is logged.
     */
    private SwingWorker<Void, Void> setSelfCheck(String channelId, Long timeOut) throws IOException{
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    logText.append("自检结果： " + LSSdkApi.setSelfCheck(channelId, timeOut).length + "\n");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logText.append("自检失败\n");
                    throw ex;
                }
                return null;
            }
        };
        worker.execute();
        return worker;
    }

    /**
     * Runs the SDK disconnect on a worker and starts it at once. The table row is changed later,
     * by disconnectCallback, and not here.
     */
    private SwingWorker<Void, Void> disconnectClient(String channelId) throws IOException {
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    LSSdkApi.disconnectClient(channelId);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logText.append("断联失败\n");
                    throw ex;
                }
                return null;
            }
        };
        worker.execute();
        return worker;
    }

    /**
     * Unlike setSelfCheck and disconnectClient, this leaves execute to the caller.
     */
    private SwingWorker<Void, Void> startServer(int port) {
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    LSSdkApi.startServer(port);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logText.append("启动服务端失败\n");
                    throw ex;
                }
                return null;
            }
        };
        return worker;
    }

    private SwingWorker<Void, Void> stopServer(int port) {
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    LSSdkApi.stopServer(port);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logText.append("关闭服务端失败\n");
                    throw ex;
                }
                return null;
            }
        };
        return worker;
    }

    /**
     * Central sender used by every lighting path: single-label buttons, both cycles and the
     * push-button callbacks. Each call starts its own worker, so callers get back immediately and
     * several updates can be in flight at once.
     */
    private SwingWorker<Void, Void> updateTagScreen_TAL600(String channelId, byte labelAddr, LightMode lightMode, int num,
                                                            LEDLightMode ledLightModel_Special1, byte charIndex_SpecialLED1, LEDLightMode ledLightModel_Special2,
                                                            byte charIndex_SpecialLED2, LEDLightMode ledLightModel_Special3, byte charIndex_SpecialLED3, Long timeout){
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    boolean re = LSSdkApi.updateTagScreen_TAL600(channelId, labelAddr, lightMode, num, ledLightModel_Special1,
                            charIndex_SpecialLED1, ledLightModel_Special2, charIndex_SpecialLED2, ledLightModel_Special3,
                            charIndex_SpecialLED3, timeout);
                    // The parameters are logged only after the SDK call returns, whether or not it
                    // reported success.
                    logText.append("标签："+(labelAddr & 0xFF)+" 亮灯参数："+ lightMode.title + " " + num + " " + ledLightModel_Special1 + " "
                            + charIndex_SpecialLED1 + " " + ledLightModel_Special2 + " " + charIndex_SpecialLED2 + " "
                            + ledLightModel_Special3 + " " + charIndex_SpecialLED3 + "\n");
                    // Moving the caret to the end keeps the newest line in view. It is posted to
                    // the event thread because this code runs on a worker thread.
                    SwingUtilities.invokeLater(() -> logText.setCaretPosition(logText.getDocument().getLength()));
                    // A false result clears cycleOn, so one failed label also ends a running cycle
                    // after its current pass.
                    if (!re) {
                        cycleOn = false;
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    cycleOn = false;
                    logText.append("亮灭灯失败\n");
                    throw ex;
                }
                return null;
            }
        };
        worker.execute();
        return worker;
    }

    /**
     * Repeatedly sends random content to labels 1..num on one channel until cycleOn turns false.
     * The loop has no fixed end because i is reset at 999. Each send is a separate worker started
     * by updateTagScreen_TAL600, so this worker only schedules sends and paces them.
     */
    private SwingWorker<Void, Void> lightCycle(String channelId, int num){
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    cycleOn = true;
                    // cycleOn is checked only here, between full passes, so a Stop takes effect
                    // after the inner loop has covered every label.
                    for (int i = 0; i <= 999 && cycleOn; i++) {
                        for (int j = 1; j <= num; j++) {
                            // i drives the pattern: LightMode cycles through ordinals 0..3 and
                            // LEDLightMode through 0..2 from pass to pass. The number is random in
                            // 1..998, since Math.random()*998 truncates to 0..997 before the +1.
                            // Each LED index is random in 0..24.
                            updateTagScreen_TAL600(channelId, (byte) j, LightMode.byOrdinal(i %4),
                                    (int) (Math.random()*998)+1, LEDLightMode.byOrdinal(i%3), (byte) (Math.random()*25),
                                    LEDLightMode.byOrdinal(i%3), (byte) (Math.random()*25),
                                    LEDLightMode.byOrdinal(i%3), (byte) (Math.random()*25), 3000L);
                            try {
                                // A 50 ms pause between labels spaces out the sends. An interrupt
                                // is only printed and the loop carries on.
                                TimeUnit.MILLISECONDS.sleep(50);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // Setting i to 0 here means the loop increment moves it to 1. The counter
                        // stays in range and the modulo patterns keep repeating.
                        if(i == 999){
                            i = 0;
                        }

                    }
                    cycleOn = false;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logText.append("亮灭灯失败\n");
                    throw ex;
                }
                return null;
            }
        };
        worker.execute();
        return worker;
    }

    /**
     * Clears cycleOn first, so a running lightCycle stops after its current pass. It then sends
     * one switch-off update to each label 1..num without any pause.
     */
    private SwingWorker<Void, Void> lightCycleOff(String channelId, int num){
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    cycleOn = false;
                    for (int j = 1; j <= num ; j++) {
                        updateTagScreen_TAL600(channelId, (byte) j, LightMode.TUNEOFF, 0,
                                LEDLightMode.TRUNOFF, (byte)0,
                                LEDLightMode.TRUNOFF, (byte)0,
                                LEDLightMode.TRUNOFF, (byte)0,3000L);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logText.append("循环灭灯失败\n");
                    throw ex;
                }
                return null;
            }
        };
        worker.execute();
        return worker;
    }

    /**
     * Sends the start address for assignment on the given channel. The SDK's result is not read,
     * and only failures are logged.
     */
    private SwingWorker<Void, Void> getTagPhysicalAddr(String channelId, byte start){
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                try {
                    LSSdkApi.getTagPhysicalAddr(channelId, start);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    logText.append("分配失败\n");
                    throw ex;
                }
                return null;
            }
        };
        worker.execute();
        return worker;

    }

    @Override
    public void connectCallback(String channelId, String ip, int port) {
        logText.append("连接回调：channalId:" + channelId + " ip:" + ip + " port:" + port + "\n");
        ConnectEntity ce = new ConnectEntity();
        ce.setChannelId(channelId);
        ce.setIp(ip);
        ce.setPort(port);
        ce.setState("已连接");
        ctm.add(ce);
        SwingUtilities.invokeLater(table::updateUI);
    }

    @Override
    public void disconnectCallback(String channelId, String ip, int port) {
        logText.append("离线回调：channalId" + channelId + " ip:" + ip + " port:" + port + "\n");
        ctm.disconnect(channelId);
        SwingUtilities.invokeLater(table::updateUI);
    }

    @Override
    public void pushButtonCallback(String channelId, byte labelAddr, LightMode lightMode, short num) {
        updateTagScreen_TAL600(channelId, labelAddr, LightMode.TUNEOFF, 0, LEDLightMode.TRUNOFF,
                (byte) 0, LEDLightMode.TRUNOFF, (byte) 0, LEDLightMode.TRUNOFF, (byte) 0, 3000L);
    }

    @Override
    public void pushButtonTAL600Callback(String channelId, byte labelAddr, LightMode lightMode, int num, LEDLightMode ledLightModel_Special1,
                                         byte charIndex_SpecialLED1, LEDLightMode ledLightModel_Special2, byte charIndex_SpecialLED2,
                                         LEDLightMode ledLightModel_Special3, byte charIndex_SpecialLED3) {
        updateTagScreen_TAL600(channelId, labelAddr, LightMode.TUNEOFF, 0, LEDLightMode.TRUNOFF,
                (byte) 0, LEDLightMode.TRUNOFF, (byte) 0, LEDLightMode.TRUNOFF, (byte) 0, 3000L);
    }

    @Override
    public void getVoltageCallback(String channelId, float voltage) {

    }

    @Override
    public void batteryLowCallback(String channelId, byte labelAddr, float voltage) {

    }

    @Override
    public void setupVTHCallback(String channelId, byte code) {

    }
}
