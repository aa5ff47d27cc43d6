/*
 * Describes one discovered server: its socket address, connection state (one of the S_ constants),
 * name, pid and current game. Identity rests on the socket address alone, which both equals and
 * hashCode use, so instances work as set members or map keys by address; with a null address only
 * the same instance is equal.
 */
package cn.elreza.gamepad.net;

import java.io.Serializable;
import java.net.SocketAddress;

public class MServerInfo implements Serializable {
	private static final long serialVersionUID = 4828344286563760019L;

	public final static int S_NONE = 0;
	public final static int S_CONNECTING = 1;
	public final static int S_CONNECTED = 2;

	public SocketAddress sa;
	public int state;
	public String name;
	public String pid;
	public MGameInfo game;

	/**
	 * Set to the creation time in milliseconds by the constructor.
	 */
	long least;

	public MServerInfo() {
		state = S_NONE;
		least = System.currentTimeMillis();
	}

	@Override
	public int hashCode() {
		return sa != null ? sa.hashCode() : 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof MServerInfo)) {
			return this == o;
		}
		MServerInfo mOther = (MServerInfo) o;
		return sa != null ? sa.equals(mOther.sa) : this == o;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{').append("SocketAddress : " + sa + ",")
				.append("state : " + state + ",").append("name : " + name + ",")
				.append("pid : " + pid + ",")
				.append("gameInfo : " + game).append('}');

		return sb.toString();
	}

	public String getAddress() {
		if (sa != null) {
			String addr = sa.toString();
			// the text after the slash, as a host name may stand before it
			addr = addr.substring(addr.indexOf('/') + 1);

			// Cuts at the last colon, so "/A:9000" yields "A"; with no slash indexOf gives -1 and
			// the whole text is kept.
			int last = addr.lastIndexOf(":");

			return addr.substring(0, last);
		}
		return "";
	}

	/**
	 * Parses the text after the last colon, so "/A:9000" gives 9000; non-numeric text makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public int getPort() {
		if (sa != null) {
			String addr = sa.toString();

			int last = addr.lastIndexOf(":");

			return Integer.valueOf(addr.substring(last + 1));
		}

		return 0;
	}
}
