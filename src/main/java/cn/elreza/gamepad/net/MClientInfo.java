/*
 * Holds what the server learns about one client from a request, identified solely by its socket
 * address. equals and hashCode both use only sa, so two records from the same address are equal
 * whatever their names.
 */
package cn.elreza.gamepad.net;

import cn.elreza.gamepad.net.KOMsgProtos.SearchReq;

import java.io.Serializable;
import java.net.SocketAddress;

/**
 * the client infomation.
 */

public class MClientInfo implements Serializable {
    private static final long serialVersionUID = -2703195855780542681L;
    public String name;
    public String pid;
    public String clientVersion;

    public int player;
    public SocketAddress sa;

    long least;

    /**
     * Copies name and pid from a search request; clientVersion stays null.
     */
    public static MClientInfo newFormPB(SearchReq req, SocketAddress saddr) {
        final MClientInfo info = new MClientInfo();
        info.sa = saddr;
        info.name = req.getName();
        info.pid = req.getPid();
        return info;
    }

    {
        // Every instance starts with least set to its creation time and player -1.
        least = System.currentTimeMillis();
        player = -1;
    }

    @Override
    public int hashCode() {
        return sa != null ? sa.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = this == o;

        if (!ret && o != null && o instanceof MClientInfo) {
            MClientInfo c = (MClientInfo) o;
            ret = sa != null ? sa.equals(c.sa) : c.sa == null;
        } else {
            ret = super.equals(o);
        }

        return ret;
    }
}
