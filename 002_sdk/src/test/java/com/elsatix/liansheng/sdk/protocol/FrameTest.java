/*
 * Checks DataFramFactory packing and unpacking and DataUtil's low-byte-first number helpers, then
 * ITALengthFieldBasedFramePicker, which takes one frame from an array or a stream using the
 * one-byte length field in the header. The picker tests also require that a rejected, stopped or
 * interrupted read leaves no frame behind, so getData throws IllegalStateException afterwards.
 */
package com.elsatix.liansheng.sdk.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatix.liansheng.sdk.obj.DataFrame;
import com.elsatix.liansheng.sdk.utils.DataUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class FrameTest {

    @Test
    void packedFrameUnpacksToSameSerialLengthAndContent() {
        // Bytes 4 and 5 are replaced with 9527, low byte first.
        byte[] content = {(byte) 0xC7, 1, (byte) 0xA1, 2, 0, 0, 0x45, (byte) 0x87};
        byte[] nums = DataUtil.toLH(9527);
        content[4] = nums[0];
        content[5] = nums[1];
        byte[] frame = DataFramFactory.pack(0x4000, new DataFrame(0x4000, 8, DataUtil.byteToHexString(content)));

        // 13 = one header byte 0x88, a four-byte big-endian serial (0, 0, 0x40, 0 for 0x4000) and
        // eight content bytes.
        assertEquals(13, frame.length);
        assertArrayEquals(new byte[]{(byte) 0x88, 0, 0, 0x40, 0}, Arrays.copyOf(frame, 5));
        DataFrame back = DataFramFactory.unpack(frame);
        assertEquals(0x4000, back.getSerialNumber());
        assertEquals(8, back.getLength());
        byte[] read = DataUtil.hexStringToBytes(back.getContent());
        assertArrayEquals(content, read);
        // Worked example: 9527 is 0x2537, stored as 0x37 then 0x25 and read back in that order.
        assertEquals(9527, DataUtil.getLHShort(read, 4));
        // 低字节大于0x7F时不能带符号扩展
        assertEquals(200, DataUtil.getLHShort(DataUtil.toLH(200), 0));
    }

    // 帧头低4位为长度：长度字段1字节，减去0x80再加4字节序列号
    private static ITALengthFieldBasedFramePicker picker() {
        // Worked example: header 0x88 gives 0x88 - 0x80 + 4 = 12 bytes after the one-byte field,
        // 13 in all, the same as the 13 given as the limit.
        return new ITALengthFieldBasedFramePicker(ByteOrder.BIG_ENDIAN, 13, 0, 1, -0x80 + 4);
    }

    @Test
    void pickerParsesAndPicksFrameFields() throws Exception {
        byte[] frame = DataFramFactory.pack(7, new DataFrame(7, 8, "0102A00304050607"));
        byte[] data = new byte[12];

        ITALengthFieldBasedFramePicker parsed = picker();
        parsed.parse(frame);
        assertEquals(13, parsed.getFrameLength());
        // 12 bytes are copied: the whole frame except its header.
        assertEquals(12, parsed.getData(data, 0));
        assertArrayEquals(Arrays.copyOfRange(frame, 1, 13), data);

        ITALengthFieldBasedFramePicker picked = picker();
        byte[] stream = Arrays.copyOf(frame, 20);
        // Seven trailing zero bytes follow the frame; pick must take exactly the 13 that the
        // header declares.
        picked.pick(new ByteArrayInputStream(stream));
        byte[] prefix = new byte[1];
        picked.getPrefixBytes(prefix, 0);
        assertEquals((byte) 0x88, prefix[0]);
        byte[] whole = new byte[13];
        picked.getFrameBytes(whole, 0);
        assertArrayEquals(frame, whole);
    }

    @Test
    void pickerRefusesFrameLongerThanMaximumOrShorterThanItsLength() throws Exception {
        // 14 bytes exceed the 13-byte limit; a picker that has parsed nothing has no data to give.
        assertThrows(IllegalArgumentException.class, () -> picker().parse(new byte[14]));
        assertThrows(IllegalStateException.class, () -> picker().getData(new byte[12], 0));

        // 数据不足长度字段所声明的帧长时，不能拿上一帧的旧字节充数
        byte[] frame = DataFramFactory.pack(7, new DataFrame(7, 8, "0102A00304050607"));
        ITALengthFieldBasedFramePicker reused = picker();
        reused.parse(frame);
        // Five bytes cannot hold the 13 the header declares; the failed parse must also discard
        // the frame parsed before it.
        assertThrows(IllegalArgumentException.class, () -> reused.parse(Arrays.copyOf(frame, 5)));
        assertThrows(IllegalStateException.class, () -> reused.getData(new byte[12], 0));

        // 长度字段加调整值为负时，与超长帧一样只取帧头
        ITALengthFieldBasedFramePicker negative = picker();
        // A header of 0 gives 0 - 0x80 + 4 = -124, so only the one-byte header is taken and the
        // frame length is 1.
        negative.pick(new ByteArrayInputStream(new byte[13]));
        assertEquals(1, negative.getFrameLength());
    }

    @Test
    void resyncEndsWhenCallerSetsStopFlagOrThreadIsInterrupted() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, server.getLocalPort());
             Socket accepted = server.accept()) {
            ITALengthFieldBasedFramePicker picker = picker();
            AtomicBoolean stop = new AtomicBoolean();
            Thread reader = new Thread(() -> {
                try {
                    // Searches for the sync byte 0x88; an IOException only ends the thread, since
                    // the test checks just that the thread stops.
                    picker.pickAndAutoResync(accepted.getInputStream(), new byte[]{(byte) 0x88}, accepted, stop);
                } catch (IOException ignored) {
                }
            });
            reader.start();
            // 先让读取进入同步循环，再置停止标志
            client.getOutputStream().write(1);
            // Waits until the reader has consumed the byte 1, so that it is inside the resync loop
            // before the flag is set.
            while (accepted.getInputStream().available() > 0) {
                Thread.sleep(10);
            }
            stop.set(true);
            // The read blocks while the stream is empty, so further non-sync bytes give the loop a
            // chance to see the flag.
            client.getOutputStream().write(new byte[]{2, 3});
            reader.join(2000);
            assertFalse(reader.isAlive());
            assertThrows(IllegalStateException.class, () -> picker.getData(new byte[12], 0));

            // 未找到同步字节就被中断时，不能把流里的字节当作一帧
            client.getOutputStream().write(new byte[]{(byte) 0x80, 1, 2, 3, 4});
            // 0x80 is not the sync byte 0x88, and the interrupt is already pending, so the call
            // must throw IOException rather than frame these bytes; Thread.interrupted checks and
            // clears the flag.
            Thread.currentThread().interrupt();
            try {
                assertThrows(IOException.class, () -> picker.pickAndAutoResync(accepted.getInputStream(), new byte[]{(byte) 0x88}, accepted, new AtomicBoolean()));
            } finally {
                assertTrue(Thread.interrupted());
            }
            assertThrows(IllegalStateException.class, () -> picker.getData(new byte[12], 0));
        }
    }
}
