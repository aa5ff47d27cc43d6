/*
 * Holds shared protocol constants: the broadcast address and ports, the cmdtype codes of each
 * KOMsg, and the handler codes and millisecond delays that GPClient uses, plus a hex dump helper.
 */
package cn.elreza.gamepad.net;

public class GPInterface {
	public static final String IP_BROADCAST = "255.255.255.255";
	public static final int PORT_SERVER = 31121;
	public static final int PORT_CLENT = 31122;

	public static final int CMD_SEARCH_REQ = 1;
	public static final int CMD_SEARCH_RESP = 2;
	public static final int CMD_CONNECT_REQ = 3;
	public static final int CMD_CONNECT_RESP = 4;
	public static final int CMD_QUIT_REQ = 5;
	public static final int CMD_QUIT_RESP = 6;
	public static final int CMD_EVENT_REQ = 7;

	static final int DEAD_HEARTBEAT_COUNT = 3;
	static final int DELAY_AUTO_SEARCH = 500;
	static final int MSG_AUTO_SEARCH = 1;
	static final int MSG_HEARTBEAT = 2;
	static final int DELAY_HEARTBEAT = 3000;

	public static final int MAX_PLAYERS = 4;

	final static String[] HexTable = { "0", "1", "2", "3", "4", "5", "6", "7",
			"8", "9", "A", "B", "C", "D", "E", "F" };

	/**
	 * Prints each byte as two uppercase hex digits, high nibble first, with no separators: {0x1F,
	 * (byte)0xA0} gives [1FA0].
	 */
	public static void printhex(byte[] by) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < by.length; i++) {
			sb.append(HexTable[(by[i] >> 4) & 0x0F]);
			sb.append(HexTable[by[i] & 0x0F]);
		}
		sb.append("]");
		System.out.println(sb);
	}

}
