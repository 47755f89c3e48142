/*
 * 替身（stand-in）：联晟标签底座及其 TAL600 无线标签。
 * 本机没有这台设备，这个小程序在回环地址上收发与底座相同的13字节帧，让 SDK 与桌面程序的功能能在这里运行。
 * 它不是底座固件：每个应答都由收到的帧和它所持的标签算出。
 *
 * 启动: java stubs/LabelBaseStation.java [端口]          监听端口（默认4001），SDK 作为客户端连入
 *       java stubs/LabelBaseStation.java 主机 端口        作为底座连入 SDK 的服务端（LSSdkApi.startServer）
 *       -Dtags=N 标签数量（默认3，地址 1..N）
 * 标准输入: push 地址 (0xB0 按键) | push600 地址 (0xB1 按键) | low 地址 (0xC0 低电压报警) | login (0xFA 登录)
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LabelBaseStation {

    /**
     * 标签：MAC、地址、所显示的内容与电压（百分之一伏）
     */
    public static class Tag {
        public final byte[] mac;
        public volatile int addr;
        public volatile int color;
        public volatile int num;
        public volatile int led0;
        public volatile int led6;
        public volatile int led7;
        public final int voltage;

        Tag(byte[] mac, int addr, int voltage) {
            this.mac = mac;
            this.addr = addr;
            this.voltage = voltage;
        }

        public String shows() {
            return String.format("主灯=%d 数字=%d 特殊LED c0=%02X c6=%02X c7=%02X", color, num, led0, led6, led7);
        }
    }

    public final List<Tag> tags = new ArrayList<>();

    // 已打印的行
    public final List<String> printed = new CopyOnWriteArrayList<>();

    public final AtomicInteger keepAlives = new AtomicInteger();

    // 低电压报警阈值
    public volatile int vth;

    private ServerSocket server;

    private volatile Socket socket;

    public LabelBaseStation(int tagCount) {
        for (int i = 0; i < tagCount; i++) {
            tags.add(new Tag(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, (byte) (0x60 + i)}, i + 1, 300 - 10 * i));
        }
    }

    public static void main(String[] args) throws Exception {
        LabelBaseStation station = new LabelBaseStation(Integer.getInteger("tags", 3));
        if (args.length >= 2) {
            station.connect(args[0], Integer.parseInt(args[1]));
        } else {
            station.print("监听端口 " + station.listen(args.length == 1 ? Integer.parseInt(args[0]) : 4001));
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = reader.readLine()) != null; ) {
            station.command(line.trim());
        }
    }

    /**
     * 监听端口（0为任意端口），返回实际端口
     */
    public int listen(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return server.getLocalPort();
    }

    public void connect(String host, int port) throws IOException {
        Socket s = new Socket(host, port);
        new Thread(() -> serve(s)).start();
    }

    public void close() throws IOException {
        if (server != null) server.close();
        if (socket != null) socket.close();
    }

    public void command(String line) throws IOException {
        String[] parts = line.split("\\s+");
        switch (parts[0]) {
            case "push":
                push(Integer.parseInt(parts[1]), false);
                break;
            case "push600":
                push(Integer.parseInt(parts[1]), true);
                break;
            case "low":
                batteryLow(Integer.parseInt(parts[1]));
                break;
            case "login":
                send(new byte[]{0, 0, (byte) 0xFA, 0, 0, 0, 0, 0});
                break;
            default:
                print("命令: push 地址 | push600 地址 | low 地址 | login");
        }
    }

    /**
     * 按键：0xB0 带主灯与数字，0xB1 另带三个特殊LED
     */
    public void push(int addr, boolean tal600) throws IOException {
        Tag t = tag(addr);
        if (t == null) {
            print("没有标签 " + addr);
            return;
        }
        byte[] c = {0, (byte) addr, (byte) 0xB0, (byte) t.color, (byte) t.num, (byte) (t.num >> 8), 0, 0};
        if (tal600) {
            c[0] = (byte) t.led0;
            c[2] = (byte) 0xB1;
            c[6] = (byte) t.led6;
            c[7] = (byte) t.led7;
        }
        send(c);
    }

    public void batteryLow(int addr) throws IOException {
        Tag t = tag(addr);
        if (t != null) {
            sendVoltage(t, 0xC0);
        }
    }

    // 电压低位在前：c[3]、c[4]
    private void sendVoltage(Tag t, int command) throws IOException {
        send(new byte[]{0, (byte) t.addr, (byte) command, (byte) t.voltage, (byte) (t.voltage >> 8), 0, 0, 0});
    }

    public Tag tag(int addr) {
        for (Tag t : tags) {
            if (t.addr == addr) return t;
        }
        return null;
    }

    private void serve(Socket s) {
        socket = s;
        print("已连接 " + s.getRemoteSocketAddress());
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            for (int head; (head = in.read()) >= 0; ) {
                if (head == 0) {
                    keepAlives.incrementAndGet();
                    continue;
                }
                // 帧头 0x80+长度，4字节序列号，内容
                byte[] frame = new byte[4 + (head & 0x0F)];
                in.readFully(frame);
                byte[] c = new byte[8];
                System.arraycopy(frame, 4, c, 0, Math.min(8, frame.length - 4));
                handle(c, ByteBuffer.wrap(frame).getInt());
            }
        } catch (IOException ignored) {
        }
        print("连接断开 " + s.getRemoteSocketAddress());
    }

    private void handle(byte[] c, int serial) throws IOException {
        int addr = c[1] & 0xFF;
        int command = c[2] & 0xFF;
        Tag t = tag(addr);
        switch (command) {
            case 0xA0:
            case 0xA1:
                if (t == null) {
                    print("没有标签 " + addr + "，不应答");
                    return;
                }
                t.color = c[3];
                t.num = (c[4] & 0xFF) | (c[5] & 0xFF) << 8;
                t.led0 = command == 0xA1 ? c[0] & 0xFF : 0;
                t.led6 = command == 0xA1 ? c[6] & 0xFF : 0;
                t.led7 = command == 0xA1 ? c[7] & 0xFF : 0;
                print("标签 " + addr + " 显示: " + t.shows());
                send(new byte[]{0, (byte) addr, (byte) command, 1, 0, 0, 0, 0});
                break;
            case 0xAA:
                for (Tag each : tags) {
                    send(macContent(each, 0xAA));
                }
                break;
            case 0x66:
                for (Tag each : tags) {
                    if (each.mac[5] == c[0] && each.mac[0] == c[3] && each.mac[1] == c[4] && each.mac[2] == c[5]
                            && each.mac[3] == c[6] && each.mac[4] == c[7]) {
                        each.addr = addr;
                        print(String.format("标签 MAC %02X 的地址为 %d", each.mac[5], addr));
                        send(macContent(each, 0x66));
                    }
                }
                break;
            case 0xF0:
                for (Tag each : tags) {
                    send(new byte[]{0, (byte) each.addr, (byte) 0xF1, 0, 0, 0, 0, 0});
                }
                break;
            case 0xD0:
                if (t != null) {
                    sendVoltage(t, 0xD0);
                }
                break;
            case 0xE0:
                vth = (c[3] & 0xFF) | (c[4] & 0xFF) << 8;
                print("低电压阈值 " + vth);
                send(new byte[]{0, 0, (byte) 0xE0, 1, 0, 0, 0, 0});
                break;
            case 0xB0:
            case 0xB1:
            case 0xC0:
                // 序列号 0 为广播，0x4000 为单播
                print(String.format("收到确认 %02X 标签 %d 结果 %d 序列号 %X", command, addr, c[3], serial));
                break;
            default:
                print(String.format("未知指令 %02X", command));
        }
    }

    // MAC: c[0] 为第6字节，c[3..7] 为第1-5字节
    private static byte[] macContent(Tag t, int command) {
        byte[] c = {t.mac[5], (byte) t.addr, (byte) command, 0, 0, 0, 0, 0};
        System.arraycopy(t.mac, 0, c, 3, 5);
        return c;
    }

    /**
     * 一次写一帧，相隔片刻：SDK 每次读取只处理一帧
     */
    private synchronized void send(byte[] content) throws IOException {
        Socket s = socket;
        if (s == null) {
            print("未连接");
            return;
        }
        byte[] frame = new byte[13];
        frame[0] = (byte) 0x88;
        System.arraycopy(content, 0, frame, 5, 8);
        OutputStream out = s.getOutputStream();
        out.write(frame);
        out.flush();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void print(String line) {
        printed.add(line);
        System.out.println("[底座] " + line);
    }
}
