/*
 * Callbacks for each kind of client request: a connection, or a download, install, launch or adb
 * exec request, each given its message.
 */
package cn.elreza.ko.tv.service.net;

public interface OnClientRequestListener {

    void onConnected(MClientInfo ko);

    void onRequestDownload(KOMsgProtos.DownloadReq msg);

    void onRequestInstall(KOMsgProtos.InstallReq msg);

    void onRequestLaunch(KOMsgProtos.LaunchReq msg);

    void onRequestAdbExec(KOMsgProtos.AdbExecReq msg);

}
