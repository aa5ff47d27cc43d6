/*
 * Shared protocol constants: UDP ports, command codes carried in KOMsg.cmdtype, game-list
 * operation codes, and Handler message codes with their delays in milliseconds.
 */
package cn.elreza.gamepad.net;

/**
 * Gamepad protocol constants.
 */
public class IGP {
    public static final String IP_BROADCAST = "255.255.255.255";

    /**
     * Port that GPServer.start binds the server socket to.
     */
    public static final int PORT_SERVER = 31121;
    public static final int PORT_CLENT = 31122;
    public static final int MAX_PLAYERS = 4;

    public static final int CMD_SEARCH_REQ = 1;
    public static final int CMD_SEARCH_RESP = 2;

    public static final int CMD_CONNECT_REQ = 3;
    public static final int CMD_CONNECT_RESP = 4;

    public static final int CMD_QUIT_REQ = 5;
    public static final int CMD_QUIT_RESP = 6;

    public static final int CMD_EVENT_REQ = 7;

    public static final int CMD_PULL_GAME_LIST_REQUEST = 8;
    public static final int CMD_PULL_GAME_LIST_RESPONSE = 9;

    public static final int CMD_START_GAME_REQUEST = 10;
    public static final int CMD_START_GAME_RESPONSE = 11;

    /**
     * Operation of a game-list chunk: NEW for the first chunk, ADD for each later one.
     */
    public static final int GAME_LIST_RESPONSE_NEW = 1;
    public static final int GAME_LIST_RESPONSE_ADD = 2;

    /**
     * GPServer drops a pad after DELAY_HEARTBEAT * DEAD_HEARTBEAT_COUNT = 9000 ms without a
     * connect request.
     */
    static final int DEAD_HEARTBEAT_COUNT = 3;

    static final int MSG_AUTO_SEARCH = 1;
    static final int MSG_HEARTBEAT = 2;
    static final int MSG_RETRY_CONNECT = 3;

    static final int DELAY_AUTO_SEARCH = 500;
    static final int DELAY_HEARTBEAT = 3000;
}
