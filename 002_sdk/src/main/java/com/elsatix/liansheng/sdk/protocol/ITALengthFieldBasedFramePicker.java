/*
 * Extracts one length-prefixed frame at a time, either from a byte array (parse) or from an
 * InputStream (pick, or pickAndAutoResync, which first scans for sync bytes). A frame is a prefix
 * holding the length field, a data part whose size is the field value plus mLengthAdjustment, and
 * a suffix holding the check field. Each decode clears and refills mFrameBuffer while holding its
 * lock, then sets mFrameBufferEnabled. The get accessors copy regions of that buffer and work only
 * after a decode has succeeded; every new decode overwrites the previous frame.
 */
package com.elsatix.liansheng.sdk.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 按长度字段从数据流中提取数据帧
 */

public class ITALengthFieldBasedFramePicker {
    //网络字节序类型
    private final ByteOrder mByteOrder;
    //数据帧最大长度
    private final int mMaxFrameLength;
    //长度字段偏移，一般为数据帧头的多少个字节后
    private final int mLengthFieldOffset;
    //长度字段的长度，这里只支持1/2/3/4/8
    private final int mLengthFieldLength;
    /**
     * Index of the first byte after the length field, that is lengthFieldOffset +
     * lengthFieldLength.
     */
    private final int mLengthFieldEndOffset;

    //数据长度值偏移
    private final int mLengthAdjustment;
    //帧起始标记的长度
    private final int mPrefixLength;
    //帧结束标记的长度
    private final int mSuffixLength;
    //校验位偏移
    private final int mCheckFieldOffset;
    //校验位长度
    private final int mCheckFieldLength;

    /**
     * Holds the most recently decoded frame from index 0, reads multi-byte values in mByteOrder,
     * and is the lock every decode method synchronizes on.
     */
    private final ByteBuffer mFrameBuffer;
    //帧长度
    private long mFrameLength;
    //数据长度
    private int mDataLength;

    /**
     * Cleared at the start of each decode and set only when it finishes, so a decode that threw or
     * was stopped leaves getSpecificField failing with IllegalStateException.
     */
    private boolean mFrameBufferEnabled;

    /**
     * Scratch array of maxFrameLength bytes: stream reads land here before being copied into
     * mFrameBuffer, and the resync scan keeps its candidate bytes here.
     */
    private byte[] mBuffer;


    /**
     * Creates a new decoder.
     *
     * @param byteOrder         the {@link ByteOrder} of the length field
     * @param maxFrameLength    the maximum length of the frame
     * @param lengthFieldOffset the offset of the length field
     * @param lengthFieldLength the length of the length field
     * @param lengthAdjustment  the compensation value to add to the value of the length field
     */
    public ITALengthFieldBasedFramePicker(ByteOrder byteOrder, int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment) {
        // The prefix ends right after the length field, and there is no suffix or check field.
        this(byteOrder, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, lengthFieldOffset + lengthFieldLength, 0, 0, 0);
    }

    /**
     * Creates a new decoder.
     *
     * @param byteOrder         the {@link ByteOrder} of the length field
     * @param maxFrameLength    the maximum length of the frame
     * @param lengthFieldOffset the offset of the length field
     * @param lengthFieldLength the length of the length field
     * @param lengthAdjustment  the compensation value to add to the value of the length field
     */
    public ITALengthFieldBasedFramePicker(ByteOrder byteOrder, int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int prefixLength) {
        this(byteOrder, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, prefixLength, 0, 0, 0);
    }


    /**
     * Creates a new decoder.
     *
     * @param byteOrder         the {@link ByteOrder} of the length field
     * @param maxFrameLength    the maximum length of the frame
     * @param lengthFieldOffset the offset of the length field
     * @param lengthFieldLength the length of the length field
     * @param lengthAdjustment  the compensation value to add to the value of the length field
     */
    public ITALengthFieldBasedFramePicker(ByteOrder byteOrder, int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int suffixLength, int checkFieldLength) {
        // The prefix ends right after the length field, and the check field starts at offset 0 of
        // the suffix.
        this(byteOrder, maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, lengthFieldOffset + lengthFieldLength, suffixLength, 0, checkFieldLength);
    }

    /**
     * Creates a new decoder.
     *
     * @param byteOrder         the {@link ByteOrder} of the length field
     * @param maxFrameLength    the maximum length of the frame
     * @param lengthFieldOffset the offset of the length field
     * @param lengthFieldLength the length of the length field
     * @param lengthAdjustment  the compensation value to add to the value of the length field
     */
    public ITALengthFieldBasedFramePicker(ByteOrder byteOrder, int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment, int prefixLength, int suffixLength, int checkFieldOffset, int checkFieldLength) {
        if (byteOrder == null) {
            throw new NullPointerException("byteOrder");
        }
        if (maxFrameLength <= 0) {
            throw new IllegalArgumentException("maxFrameLength must be a positive integer: " + maxFrameLength);
        }

        if (lengthFieldOffset < 0) {
            throw new IllegalArgumentException("lengthFieldOffset must be a non-negative integer: " + lengthFieldOffset);
        }
        if (prefixLength < 0) {
            throw new IllegalArgumentException("prefixLength must be a non-negative integer: " + prefixLength);
        }
        if (suffixLength < 0) {
            throw new IllegalArgumentException("suffixLength must be a non-negative integer: " + suffixLength);
        }
        if (checkFieldOffset < 0) {
            throw new IllegalArgumentException("checkFieldOffset must be a non-negative integer: " + checkFieldOffset);
        }
        if (checkFieldLength < 0) {
            throw new IllegalArgumentException("checkFieldLength must be a non-negative integer: " + checkFieldLength);
        }
        // Keeps the length field inside the prefix: with offset 2 and field length 2, prefixLength
        // must be at least 4. lengthFieldLength itself is not checked here, so an unsupported size
        // fails only when a length is first read.
        if (lengthFieldOffset > prefixLength - lengthFieldLength) {
            throw new IllegalArgumentException(
                    "prefixLength (" + prefixLength + ") must be equal to or greater than " +
                            "lengthFieldOffset (" + lengthFieldOffset + ") + " +
                            "lengthFieldLength (" + lengthFieldLength + ").");
        }
        // Keeps the check field inside the suffix, in the same way the length field is kept inside
        // the prefix.
        if (checkFieldOffset > suffixLength - checkFieldLength) {
            throw new IllegalArgumentException(
                    "suffixLength (" + suffixLength + ") must be equal to or greater than " +
                            "checkFieldOffset (" + checkFieldOffset + ") + " +
                            "checkFieldLength (" + checkFieldLength + ").");
        }
        // Guarantees that at least a frame with zero data bytes fits in the buffers.
        if (maxFrameLength < prefixLength + suffixLength) {
            throw new IllegalArgumentException(
                    "maxFrameLength (" + maxFrameLength + ") must be equal to or greater than " +
                            "prefixLength (" + prefixLength + ") + " +
                            "suffixLength (" + suffixLength + ").");
        }

        mByteOrder = byteOrder;
        mMaxFrameLength = maxFrameLength;
        mLengthFieldOffset = lengthFieldOffset;
        mLengthFieldLength = lengthFieldLength;
        mLengthAdjustment = lengthAdjustment;
        mLengthFieldEndOffset = lengthFieldOffset + lengthFieldLength;
        mPrefixLength = prefixLength;
        mSuffixLength = suffixLength;
        mCheckFieldOffset = checkFieldOffset;
        mCheckFieldLength = checkFieldLength;
        mBuffer = new byte[mMaxFrameLength];
        mFrameBuffer = ByteBuffer.allocate(this.mMaxFrameLength);
        mFrameBuffer.order(this.mByteOrder);
    }

    public void parse(byte[] buffer) {
        parse(buffer, 0, buffer.length);
    }

    public void parse(byte[] buffer, int offset, int length) {
        // Rejecting oversized input before the copy avoids overflowing mFrameBuffer and leaves the
        // previous frame readable, since mFrameBufferEnabled has not been cleared yet.
        if (length > this.mMaxFrameLength) {
            throw new IllegalArgumentException("The frame is too long. frameLength=" + length + ", maxLength=" + this.mMaxFrameLength);
        }else {
            synchronized (this.mFrameBuffer) {
                mFrameBufferEnabled = false;
                this.mFrameBuffer.clear();
                this.mFrameBuffer.put(buffer, offset, length);
                this.mFrameBuffer.rewind();
                // The length field is read in place from the copied bytes, and
                // getUnadjustedFrameLength advances the position past it.
                this.mFrameBuffer.position(this.mLengthFieldOffset);
                long unadjustLength = this.getUnadjustedFrameLength(this.mFrameBuffer);
                this.mDataLength = (int) unadjustLength + this.mLengthAdjustment;
                // Example: prefix 4, suffix 2, adjustment 0 and a field value of 6 give 6 data
                // bytes and a 12-byte frame, so a 10-byte input is then rejected as incomplete.
                this.mFrameLength = this.mPrefixLength + this.mDataLength + this.mSuffixLength;
                if (this.mFrameLength > length) {
                    throw new IllegalArgumentException("The frame is incomplete. frameLength=" + this.mFrameLength + ", length=" + length);
                }
                // Bytes after this frame stay in the buffer but lie beyond the limit, so the
                // accessors cannot read them.
                this.mFrameBuffer.limit((int) this.mFrameLength);
                this.mFrameBufferEnabled = true;
            }
        }




    }

    /**
     * Expects the stream to be positioned at a frame start and does no sync search; if the stream
     * ends early, fill throws and the picker stays disabled.
     */
    public void pick(InputStream inputStream) throws IOException {
        synchronized (this.mFrameBuffer) {
            this.mFrameBufferEnabled = false;
            this.mFrameBuffer.clear();
            this.decodeWithDirtyBufferLocked(inputStream, 0);
            this.mFrameBufferEnabled = true;
        }
    }

    /**
     * Reads the stream one byte at a time until syncBytes appear, then decodes the frame that
     * begins with them. The scan ends on stop, interrupt, input shutdown or end of stream. A stop
     * returns without a frame and leaves the picker disabled; any other exit without a full match
     * throws IOException.
     */
    public void pickAndAutoResync(InputStream inputStream, byte[] syncBytes, Socket socket, AtomicBoolean isStop) throws IOException, NullPointerException {
        synchronized (this.mFrameBuffer) {
            this.mFrameBufferEnabled = false;
            this.mFrameBuffer.clear();
            int tailIndex = -1;
            int pointToBuffer = 0;
            int pointToSync = 0;
            // Once the scan has buffered this many bytes without a match, it discards them all and
            // starts again at index 0.
            int threshold = this.mBuffer.length - syncBytes.length;

            while (!isStop.get() && socket.getInputStream() != null && !Thread.currentThread().isInterrupted() && !socket.isInputShutdown()) {
                // A new byte is read only when the scan has caught up with the buffered bytes;
                // after a mismatch the scan re-examines bytes it already holds.
                if (pointToBuffer > tailIndex) {
                    int readByte = inputStream.read();
                    if (readByte == -1) {
                        break;
                    }
                    mBuffer[++tailIndex] = (byte) readByte;
                }

                if (this.mBuffer[pointToBuffer] == syncBytes[pointToSync]) {
                    if (++pointToSync < syncBytes.length) {
                        ++pointToBuffer;
                        continue;
                    }
                    break;
                }

                // Restarts the comparison one byte after where the failed candidate began. For
                // sync bytes AB and input AAB: index 0 matches A; index 1 fails against B, so the
                // scan moves back to index 1, which matches A, and index 2 completes the match.
                pointToBuffer = pointToBuffer - pointToSync + 1;
                pointToSync = 0;
                // Any partial match in progress is lost when the buffer is reset.
                if (tailIndex >= threshold) {
                    tailIndex = -1;
                    pointToBuffer = 0;
                }
            }

            if (isStop.get()) return;
            if (pointToSync < syncBytes.length) {
                throw new IOException("Sync bytes not found");
            }

            // The matched sync bytes are stored as the first bytes of the frame, so they count
            // toward the header bytes in front of the length field.
            this.mFrameBuffer.put(syncBytes);
            this.decodeWithDirtyBufferLocked(inputStream, syncBytes.length);
            this.mFrameBufferEnabled = true;
        }
    }

    private void decodeWithDirtyBufferLocked(InputStream inputStream, int alignment) throws IOException {
        // Reads only the header bytes before the length field that have not already been stored,
        // which is lengthFieldOffset minus the alignment. A count of zero or less reads nothing.
        int len = this.fill(inputStream, this.mBuffer, 0, this.mLengthFieldOffset - alignment);
        this.mFrameBuffer.put(this.mBuffer, 0, len);
        this.decodeAfterSync(inputStream, this.mBuffer);
    }

    private void decodeAfterSync(InputStream inputStream, byte[] buffer) throws IOException {
        int len = this.fill(inputStream, buffer, 0, this.mLengthFieldLength);
        // mark and reset move the position back to the start of the length field just written, so
        // the value is read from it in the buffer's byte order.
        this.mFrameBuffer.mark();
        this.mFrameBuffer.put(buffer, 0, len);
        this.mFrameBuffer.reset();
        long unadjustLength = this.getUnadjustedFrameLength(this.mFrameBuffer);
        long dataLength = unadjustLength + this.mLengthAdjustment;
        this.mDataLength = (int) dataLength;
        // The data length must fit in the buffer next to the prefix and suffix. With a maximum of
        // 1024, prefix 6 and suffix 2, the valid range is 0 to 1016.
        if (dataLength < 0 || dataLength > this.mMaxFrameLength - this.mPrefixLength - this.mSuffixLength) {
            // An out-of-range length reads nothing further from the stream. The frame length then
            // covers only the bytes up to the end of the length field, and the buffer is not
            // flipped.
            this.mFrameLength = this.mLengthFieldOffset + this.mLengthFieldLength;
        } else {
            len = this.fill(inputStream, buffer, 0, this.mPrefixLength - this.mLengthFieldEndOffset);
            this.mFrameBuffer.put(buffer, 0, len);
            len = this.fill(inputStream, buffer, 0, this.mDataLength);
            this.mFrameBuffer.put(buffer, 0, len);
            len = this.fill(inputStream, buffer, 0, this.mSuffixLength);
            this.mFrameBuffer.put(buffer, 0, len);
            // flip sets the limit to the number of bytes written and moves the position to 0,
            // ready for the accessors.
            this.mFrameBuffer.flip();
            this.mFrameLength = this.mPrefixLength + this.mDataLength + this.mSuffixLength;
        }
    }

    /**
     * Blocks until exactly needToRead bytes have been read into buffer and returns that count. End
     * of stream before that throws IOException, and a count of zero or less returns 0 without
     * reading.
     */
    private int fill(InputStream inputStream, byte[] buffer, int offset, int needToRead) throws IOException {
        int readNumber;
        int readCnt;
        for (readNumber = 0; readNumber < needToRead; readNumber += readCnt) {
            readCnt = inputStream.read(buffer, offset + readNumber, needToRead - readNumber);
            if (readCnt < 0) {
                throw new IOException("End of stream");
            }
        }

        return readNumber;
    }

    private long getUnadjustedFrameLength(ByteBuffer buf) {
        long frameLength;
        // The field is read from the buffer's current position, which advances past it. Sizes 1 to
        // 4 are read as unsigned values; the default case appears before case 8, but case 8 is
        // still matched by value.
        switch (this.mLengthFieldLength) {
            case 1:
                frameLength = buf.get() & 0xFF;
                break;
            case 2:
                frameLength = buf.getShort() & 0xFFFF;
                break;
            case 3:
                if (this.mByteOrder == ByteOrder.BIG_ENDIAN) {
                    // The byte order decides whether the high byte comes first or last. In big
                    // endian, 01 02 03 gives 0x010203, which is 66051.
                    frameLength = (buf.get() & 0xFF) << 16 | buf.getShort() & 0xFFFF;
                } else {
                    frameLength = buf.getShort() & 0xFFFF | (buf.get() & 0xFF) << 16;
                }
                break;
            case 4:
                frameLength = buf.getInt() & 0xFFFFFFFFL;
                break;
            default:
                throw new IllegalArgumentException("unsupported lengthFieldLength: " + this.mLengthFieldLength + " (expected: 1, 2, 3, 4, or 8)");
            case 8:
                // Read as a signed long, so a value with the top bit set comes out negative;
                // decodeAfterSync then treats it as out of range.
                frameLength = buf.getLong();
        }

        return frameLength;
    }

    private void getSpecificField(byte[] dst, int offset, int readStart, int readCnt) {
        if (!this.mFrameBufferEnabled) {
            throw new IllegalStateException("Decoder has not decoded successfully yet");
        } else if (readCnt + offset > dst.length) {
            throw new IllegalArgumentException("There is no enough remaining capacity for requirement, require=" + readCnt);
        } else {
            // rewind resets only the position, so reads past the limit set by parse or flip throw
            // BufferUnderflowException.
            this.mFrameBuffer.rewind();
            this.mFrameBuffer.position(readStart);
            this.mFrameBuffer.get(dst, offset, readCnt);
        }
    }

    public int getFrameLength() {
        return (int) this.mFrameLength;
    }

    /**
     * Copies the header bytes in front of the length field, from index 0 up to mLengthFieldOffset,
     * and returns how many were copied.
     */
    public int getHeadBytesBeforeLength(byte[] dst, int writeOffset) {
        int readStart = 0;
        int readCnt = this.mLengthFieldOffset;
        this.getSpecificField(dst, writeOffset, readStart, readCnt);
        return readCnt;
    }

    /**
     * Copies the prefix bytes that follow the length field and returns how many were copied.
     */
    public int getHeadBytesAfterLength(byte[] dst, int writeOffset) {
        int readStart = this.mLengthFieldEndOffset;
        int readCnt = this.mPrefixLength - this.mLengthFieldEndOffset;
        this.getSpecificField(dst, writeOffset, readStart, readCnt);
        return readCnt;
    }

    public int getDataLength() {
        return this.mDataLength;
    }

    public int getData(byte[] dst, int writeOffset) {
        int readStart = this.mPrefixLength;
        int readCnt = this.mDataLength;
        this.getSpecificField(dst, writeOffset, readStart, readCnt);
        return readCnt;
    }

    /**
     * The check field lies mCheckFieldOffset bytes into the suffix, and the suffix starts right
     * after the data.
     */
    public int getCheckBytes(byte[] dst, int writeOffset) {
        int readStart = this.mPrefixLength + this.mDataLength + this.mCheckFieldOffset;
        int readCnt = this.mCheckFieldLength;
        this.getSpecificField(dst, writeOffset, readStart, readCnt);
        return readCnt;
    }

    /**
     * Copies the suffix bytes in front of the check field, mCheckFieldOffset of them.
     */
    public int getSuffixBytesBeforeCheck(byte[] dst, int writeOffset) {
        int readStart = this.mPrefixLength + this.mDataLength;
        int readCnt = this.mCheckFieldOffset;
        this.getSpecificField(dst, writeOffset, readStart, readCnt);
        return readCnt;
    }

    /**
     * Copies the suffix bytes after the check field, which is whatever remains of the suffix.
     */
    public int getSuffixBytesAfterCheck(byte[] dst, int writeOffset) {
        int readStart = this.mPrefixLength + this.mDataLength + this.mCheckFieldOffset + this.mCheckFieldLength;
        int readCnt = this.mSuffixLength - this.mCheckFieldOffset - this.mCheckFieldLength;
        this.getSpecificField(dst, writeOffset, readStart, readCnt);
        return readCnt;
    }

    public int getPrefixBytes(byte[] dst, int writeOffset) {
        int readStart = 0;
        int readCnt = this.mPrefixLength;
        this.getSpecificField(dst, writeOffset, readStart, readCnt);
        return readCnt;
    }

    public int getSuffixBytes(byte[] dst, int writeOffset) {
        int readStart = this.mPrefixLength + this.mDataLength;
        int readCnt = this.mSuffixLength;
        this.getSpecificField(dst, writeOffset, readStart, readCnt);
        return readCnt;
    }

    /**
     * Copies the whole frame starting at index 0; the length is mFrameLength cast to int.
     */
    public int getFrameBytes(byte[] dst, int writeOffset) {
        int readStart = 0;
        int readCnt = (int) this.mFrameLength;
        this.getSpecificField(dst, writeOffset, readStart, readCnt);
        return readCnt;
    }
}
