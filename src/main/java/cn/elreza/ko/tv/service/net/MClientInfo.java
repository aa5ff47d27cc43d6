/*
 * One connected client as seen by the TV service, built from a ConnectReq message and the address
 * it came from. Two infos count as the same client when their socket addresses are equal, whatever
 * their name or pid, so collections of clients find one by address alone.
 */
package cn.elreza.ko.tv.service.net;

import java.io.Serializable;
import java.net.SocketAddress;

public class MClientInfo implements Serializable {

    private static final long serialVersionUID = -2703195855780542681L;

    /**
     * These equal CommonDefs.PORT_CLENTS[0] and PORT_CLENTS[1].
     */
    public final static int KO_GAME_CLIENT_PORT = 31122;
    public final static int KO_TV_CLIENT_PORT = 31124;

    public SocketAddress sa;
    public String name;
    public String pid;
    public String clientVersion;
    /**
     * -1 means no player slot has been given yet.
     */
    public int player = -1;

    /** 上一次心跳包时间 */
    long least = System.currentTimeMillis();

    /**
     * Only the address, name and pid are filled here. clientVersion stays null and player stays
     * -1.
     */
    public static MClientInfo newFormPB(final KOMsgProtos.ConnectReq pMsg, final SocketAddress pSockAddr) {
        MClientInfo newInfo = new MClientInfo();
        newInfo.sa = pSockAddr;
        newInfo.name = pMsg.getName();
        newInfo.pid = pMsg.getPid();
        return newInfo;
    }

    @Override
    public int hashCode() {
        // Hashes by address only, which keeps hashCode in step with equals. A null address hashes
        // to 0.
        return sa != null ? sa.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        // If o is another MClientInfo, the addresses decide. Anything else falls to Object.equals,
        // which is true only for the same instance.
        boolean ret = (this == o);
        if (!ret && o != null && o instanceof MClientInfo) {
            MClientInfo other = (MClientInfo) o;
            ret = sa.equals(other.sa);
        } else {
            ret = super.equals(o);
        }
        return ret;
    }
}
