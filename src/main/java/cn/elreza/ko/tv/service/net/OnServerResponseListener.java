/*
 * Callbacks fired when a server is found, connected or dropped, and when a status sync arrives.
 */
package cn.elreza.ko.tv.service.net;

public interface OnServerResponseListener {

    void onServerFound(MServerInfo msg);
    void onServerConnected(MServerInfo serverInfo);

    void onDisconnect(MServerInfo msg);

    void onStatusChange(KOMsgProtos.StatusSyncResp msg);

}
