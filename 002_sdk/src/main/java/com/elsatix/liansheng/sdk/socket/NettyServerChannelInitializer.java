/*
 * Sets up each accepted socket channel so that one shared handler exchanges raw byte arrays with
 * clients.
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

    private NettyServerChannelInitializer(){}

    /**
     * Holder idiom: the instance is built once, lazily, when getInstance first loads this class.
     */
    private static class SingletonHolder{
        private static final NettyServerChannelInitializer NETTY_SERVER_INSTANCE = new NettyServerChannelInitializer();
    }

    public static NettyServerChannelInitializer getInstance() {
        return NettyServerChannelInitializer.SingletonHolder.NETTY_SERVER_INSTANCE;
    }

    @Override
    protected void initChannel(SocketChannel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // Outbound byte arrays are turned into buffers here, and the decoder below turns inbound
        // buffers into arrays as they are read, without framing.
        pipeline.addLast("encoder", new ByteArrayEncoder());
        pipeline.addLast("decoder", new ByteArrayDecoder());
        // Every channel's pipeline gets this same handler object.
        pipeline.addLast(NettyServerHandler.getInstance());
    }
}
