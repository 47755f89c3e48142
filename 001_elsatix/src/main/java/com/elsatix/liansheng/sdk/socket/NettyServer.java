/*
 * Starts and stops listening TCP servers, one per port, each with its own one-thread boss group
 * and a worker group sized to the processor count, using the same channel initializer as the
 * client. start records the pair of groups in PORT_GROUPS under the port, and stop takes them from
 * there to shut them down, so stop only affects ports started through this class.
 */
package com.elsatix.liansheng.sdk.socket;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyServer {
    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);

    /**
     * Maps each port to a single-entry map whose key is the boss group and whose value is the
     * worker group. It is concurrent so that start and stop may run on different threads.
     */
    private static final Map<Integer, Map<EventLoopGroup, EventLoopGroup>> PORT_GROUPS = new ConcurrentHashMap<>();

    private NettyServer() {
    }

    private static class SingletonHolder {
        private static final NettyServer NETTY_SERVER_INSTANCE = new NettyServer();
    }

    public static NettyServer getInstance() {
        return SingletonHolder.NETTY_SERVER_INSTANCE;
    }

    /**
     * Blocks until the bind completes. A bind failure, such as the port already being in use,
     * shuts both new groups down and is rethrown wrapped in a RuntimeException.
     */
    public void start(int port) {
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors());
        InetSocketAddress address = new InetSocketAddress(port);
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                    .localAddress(address).childHandler(NettyServerChannelInitializer.getInstance()).childOption(ChannelOption.SO_KEEPALIVE, true);
            b.bind(address).sync().channel();
            log.info("start server：" + address.getPort());

            // The groups are recorded only after a successful bind, so a failed start leaves
            // nothing for stop to find.
            Map<EventLoopGroup, EventLoopGroup> groupMap = new HashMap<>();
            groupMap.put(bossGroup, workerGroup);
            PORT_GROUPS.put(port, groupMap);
        } catch (Exception e) {
            log.info("failed to start：" + e.getLocalizedMessage());
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing for a port that was never started or is already stopped, because remove then
     * returns null.
     */
    public void stop(int port) {
        Map<EventLoopGroup, EventLoopGroup> groupMap = PORT_GROUPS.remove(port);
        if (groupMap == null || groupMap.isEmpty()) {
            return;
        }
        // Each iterator yields the single entry put in by start, which gives the matching boss and
        // worker groups.
        EventLoopGroup boss = groupMap.keySet().iterator().next();
        EventLoopGroup worker = groupMap.values().iterator().next();
        boss.shutdownGracefully();
        worker.shutdownGracefully();
    }
}
