/*
 * Opens outbound TCP connections on one shared NIO event loop, installing the same
 * NettyServerChannelInitializer pipeline that NettyServer gives accepted connections. connectSync
 * blocks until the TCP connect finishes, then polls NettyServerHandler.CHANNEL_CACHE every 20 ms
 * until the channel id appears there, and returns that id. On timeout or interrupt it closes the
 * channel and throws instead. connect starts one asynchronous attempt per port and only logs each
 * outcome.
 */
package com.elsatix.liansheng.sdk.socket;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClient {

    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    private NettyClient(){}

    private static class SingletonHolder{
        private static final NettyClient NETTY_CLIENT_INSTANCE = new NettyClient();
    }

    public static NettyClient getInstance() {
        return NettyClient.SingletonHolder.NETTY_CLIENT_INSTANCE;
    }

    /**
     * Created once with the singleton and shared by every Bootstrap this class builds, so all
     * client channels run on the same event loop threads.
     */
    private final EventLoopGroup group = new NioEventLoopGroup();


    public String connectSync(String host,Integer port,Long timeOut){
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(NettyServerChannelInitializer.getInstance());
        Channel channel = null;
        // If the connect fails, sync() rethrows the failure cause directly and it leaves this
        // method unwrapped; only InterruptedException reaches the catch below.
        ChannelFuture future = bootstrap.connect(host, port);
        try {
            channel = future.sync().channel();
        } catch (InterruptedException e) {
            // Closes the half-open channel and restores the interrupt flag before wrapping, so
            // callers further up can still see the interrupt.
            future.channel().close();
            Thread.currentThread().interrupt();
            throw new RuntimeException("unconnected to "+host+":"+port, e);
        }
        if(channel != null){
            String channelId = channel.id().toString();
            log.info("netty client start success="+channelId);
            long startTime = System.currentTimeMillis();
            try {
                // The TCP connect alone is not enough: the method waits until the pipeline's
                // handler has put this channel into the cache, which shows the handler is active
                // for it.
                while (NettyServerHandler.CHANNEL_CACHE.get(channelId) == null){
                    // A null or non-positive timeOut falls back to 3000 ms; for example timeOut 0
                    // allows about 150 polls of 20 ms before TimeoutException.
                    if(System.currentTimeMillis()-startTime>= (timeOut!=null&&timeOut>0?timeOut:3000)){
                        throw new TimeoutException();
                    }
                    TimeUnit.MILLISECONDS.sleep(20);
                }
                return channelId;
            } catch (TimeoutException| InterruptedException e) {
                // Both failure kinds close the channel, so a timed-out connection does not stay
                // open without an id handed back to the caller.
                channel.close();
                if(e instanceof InterruptedException){
                    Thread.currentThread().interrupt();
                }
                throw new RuntimeException(e);
            }
        }else {
            throw new RuntimeException("unconnected to "+host+":"+port);
        }
    }

    public void connect( String host, int... ports) {
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(NettyServerChannelInitializer.getInstance());
        for(int port:ports){
            try {
                // connect returns a future without waiting, so this try only catches errors thrown
                // while starting the attempt; network failures surface in the listener.
                ChannelFuture future = bootstrap.connect(host, port);
                // The listener runs on the event loop once the attempt settles. No id is returned,
                // so the caller has to find successful channels through the cache.
                future.addListener(done -> {
                    if(done.isSuccess()){
                        String channelId = future.channel().id().toString();
                        log.info("netty client start success="+channelId);
                    }else {
                        log.error("UnConnection To {}:{}",host,port);
                    }
                });
            } catch (Exception e) {
                log.error("UnConnection To {}:{}",host,port);
            }
        }
    }



}
