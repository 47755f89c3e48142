/*
 * Builds each accepted client socket's pipeline so that raw bytes reach one shared logic handler
 * as byte arrays, with a single lazily created initializer.
 */
package com.elsatix.liansheng.sdk.socket;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NettyServerChannelInitializer extends ChannelInitializer<SocketChannel> {
    private static final Logger log = LoggerFactory.getLogger(NettyServerChannelInitializer.class);

    @Override
    protected void initChannel(SocketChannel socketChannel) {
        // 配置每个client的管道处理器
        ChannelPipeline pipeline = socketChannel.pipeline();

        // These codecs only convert between ByteBuf and byte[]; with no framing decoder here, each
        // inbound read arrives at the handler as its own array.
        pipeline.addLast("encoder", new ByteArrayEncoder());
        pipeline.addLast("decoder", new ByteArrayDecoder());
        // 自己的逻辑Handler
        pipeline.addLast(NettyServerHandler.getInstance());
    }

    private NettyServerChannelInitializer() {
    }

    /**
     * The holder class is initialised on the first getInstance call, which gives lazy, thread-safe
     * creation under JVM class-initialisation rules.
     */
    private static class SingletonHolder {
        private static final NettyServerChannelInitializer NETTY_SERVER_INSTANCE = new NettyServerChannelInitializer();
    }

    public static NettyServerChannelInitializer getInstance() {
        return SingletonHolder.NETTY_SERVER_INSTANCE;
    }
}
