/*
 * A discovered TV server with its connection state and version strings. Equality and hashing go by
 * socket address alone. getAddress and getPort split the address's text form into host and port.
 */
package cn.elreza.ko.tv.service.net;

import java.io.Serializable;
import java.net.SocketAddress;

public class MServerInfo implements Serializable {

    private static final long serialVersionUID = 4828344286563760019L;

    /**
     * Connection states held in the state field, which starts at S_NONE.
     */
    public final static int S_NONE = 0;
    public final static int S_CONNECTING = 1;
    public final static int S_CONNECTED = 2;

    /**
     * The game and TV ports match CommonDefs.PORT_SERVERS[0] and PORT_SERVERS[1].
     */
    public final static int KO_GAME_SERVER_PORT = 31121;
    public final static int KO_TV_SERVER_PORT = 31123;
    public final static int ADB_PORT = 5555;

    public SocketAddress sa;
    public int state = S_NONE;
    public String name;
    public String pid;
    public String koVersion;  //KO盒子版本
    public String serviceVersion; //service for KO版本

    /** 上一次心跳包时间 */
    long least = System.currentTimeMillis();

    @Override
    public int hashCode() {
        // A null address hashes to 0, and equals then falls back to identity.
        return sa != null ? sa.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        // If o is an MServerInfo with a non-null address, addresses are compared. With a null
        // address only the same instance is equal. A null or foreign object gives false.
        boolean ret = true;
        if (o != null && o instanceof MServerInfo) {
            MServerInfo si = (MServerInfo) o;
            ret = sa != null ? sa.equals(si.sa) : this == si;
        } else if (this != o) {
            ret = false;
        }
        return ret;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists every field except the heartbeat time.
        sb.append('{')
                .append("SocketAddress : " + sa + ",")
                .append("state : " + state + ",")
                .append("name : " + name + ",")
                .append("pid : " + pid + ",")
                .append("koVersion : " + koVersion + ",")
                .append("serviceVersion : "+serviceVersion)
                .append('}');
        return sb.toString();
    }

    public String getAddress(){
        if(sa!=null){
            String sockAddr=sa.toString();
            // the text after the slash, as a host name may stand before it
            sockAddr=sockAddr.substring(sockAddr.indexOf('/')+1);
            // The last colon is used, so only the port is cut off.
            int index=sockAddr.lastIndexOf(":");
            return sockAddr.substring(0, index);
        }
        return "";
    }
    public int getPort(){
        if(sa!=null){
           String sockAddr=sa.toString();
           int index=sockAddr.lastIndexOf(":");
           return Integer.valueOf(sockAddr.substring(index+1));
        }
        return 0;
    }

}
