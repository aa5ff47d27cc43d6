/*
 * Shared constants for the LAN protocol between the game side and the TV service. They cover the
 * broadcast address and port pairs, heartbeat and search timing, and the numeric codes that mark
 * requests, responses and status sync kinds.
 */
package cn.elreza.ko.tv.service.net;

import cn.elreza.ko.log.Logger;

public class CommonDefs {

    private static final Logger LOG = Logger.getLogger(CommonDefs.class);

    /**
     * These four limits are package-private, so only classes in this package can read them.
     */
    static final int MAX_PLAYERS = 4;
    /**
     * The interval is in milliseconds, going by the 3s note.
     */
    static final int DELAY_HEARTBEAT = 3000; // 3s
    static final int DELAY_AUTO_SEARCH = 1500;
    /**
     * The number of heartbeats that count as missed, used together with DELAY_HEARTBEAT.
     */
    static final int DEAD_HEARTBEAT_COUNT = 3;

    /**
     * The limited broadcast address, which reaches every host on the local segment without knowing
     * its subnet.
     */
    public static final String IP_BROADCAST = "255.255.255.255";

    /*
     *  CONNECT REQUEST
     *     KO_GAME_CLIENT_PORT = 31122;
     *     KO_GAME_SERVER_PORT = 31121;
     *  CONNECT RESPONSE
     *     KO_TV_CLIENT_PORT   = 31124;
     *     KO_TV_SERVER_PORT   = 31123;
     */
    public static final int PORT_SERVERS[] = { 31121, 31123 };
    /**
     * Each client port is its server port plus one: index 0 gives 31122 for the game pair and
     * index 1 gives 31124 for the TV pair. These match the port constants in MClientInfo and
     * MServerInfo.
     */
    public static final int PORT_CLENTS[] = { PORT_SERVERS[0] + 1, PORT_SERVERS[1] + 1 };

    /**
     * Request codes: SEARCH is 0x1 and the rest run from 0x10001 upward.
     */
    public static class REQ {
        public static final int SEARCH = 0x1;
        public static final int CONNECT = 0x10001;
        public static final int DISCONNECT = 0x10002;
        public static final int HEARTBEAT = 0x10003;
        public static final int DOWNLOAD = 0x10004;
        public static final int INSTALL = 0x10005;
        public static final int LAUNCH = 0x10006;

        /** 重试连接请求 */
        public static final int RETRY_CONNECT = 0x10007;
    }

    /**
     * No response code equals a request or sync code, so a message type alone tells its kind. For
     * example, RESP.CONNECT is 0x1001 while REQ.CONNECT is 0x10001.
     */
    public static class RESP {
        public static final int SEARCH = 0x2;
        public static final int CONNECT = 0x1001;
        public static final int DISCONNECT = 0x1002;
        public static final int HEARTBEAT = 0x1003;
        public static final int DOWNLOAD = 0x1004;
        public static final int INSTALL = 0x1005;
        public static final int LAUNCH = 0x1006;
        /**
         * This code has no matching request. The SYNC_TYPE values below tell what kind of status
         * it carries.
         */
        public static final int STATUS_SYNC = 0x1010;
    }

    /**
     * 下发通知类型，客户端收到后将会执行不同的任务
     */
    public static class SYNC_TYPE {
        /** 下载状态同步 */
        public static final int DOWNLOAD_STATUS_SYNC = 0x2001;
        /** 安装状态同步 */
        public static final int INSTALL_STATUS_SYNC = 0x2002;
        /** 启动状态同步 */
        public static final int LAUNCH_STATUS_SYNC = 0x2003;
    }
    //version for comparison between client and server
    public static final String SERVICE_VERSION="1.1";

}
