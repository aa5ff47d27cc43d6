package cn.elreza.ko.tv.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.elreza.ko.gm.GameManager;
import cn.elreza.ko.gm.download.listener.IDownloadListener;
import cn.elreza.ko.gm.download.vo.Task;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.support.Reporter;
import cn.elreza.ko.support.ReporterConstant;
import cn.elreza.ko.tv.service.net.CommonDefs;
import cn.elreza.ko.tv.service.net.KOMsgProtos;
import cn.elreza.ko.tv.service.net.MClientInfo;
import cn.elreza.ko.tv.service.net.OnClientRequestListener;
import cn.elreza.ko.tv.service.net.TVAServer;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Serves the phone's requests: downloads go through the game manager into the download folder,
 * installs start the system's package installer, launches start the named activity. Each step
 * goes back to the phone through TVAServer.syncStatus and to the Reporter.
 */
public class ClientRequestHandler implements OnClientRequestListener, IDownloadListener {

    private static final Logger LOG = Logger.getLogger(ClientRequestHandler.class);

    /** The progress that a failed step syncs. */
    static final int PROGRESS_FAILED = -1;
    static final int PROGRESS_DONE = 100;

    private final Context mContext;
    private final TVAServer mServer;
    /** The phones' downloads in progress, by game id. */
    private final SparseArray<KOMsgProtos.DownloadReq> mDownloads = new SparseArray<KOMsgProtos.DownloadReq>();

    public ClientRequestHandler(Context pContext, TVAServer pServer) {
        mContext = pContext;
        mServer = pServer;
        GameManager.getInstance().registerDownloadListener(this);
    }

    @Override
    public void onConnected(MClientInfo ko) {
        LOG.i("client connected: " + ko.name);
        Reporter.reportEvent(mContext, ReporterConstant.CONNECTED_CLIENT_ID);
    }

    @Override
    public void onRequestDownload(KOMsgProtos.DownloadReq msg) {
        LOG.i("download " + msg.getUrl() + " as " + msg.getName());
        // One game id a URL, so a repeated request is refused by the game manager as the same task.
        // Ids start at 1, because DownloadService drops the refusals of ids of 0 or less.
        int gameId = Math.max(1, msg.getUrl().hashCode() & Integer.MAX_VALUE);
        Task task = new Task();
        task.setUrl(msg.getUrl());
        task.setFileName(msg.getName());
        task.setFilePath(KoTvServiceApplication.getDownloadDir(mContext).getPath());
        task.setGameID(gameId);
        mDownloads.put(gameId, msg);
        GameManager.getInstance().addTask(task);
        Reporter.reportEvent(mContext, ReporterConstant.DOWNLOAD_APK_ID,
                Collections.singletonMap(ReporterConstant.DOWNLOAD_URL, msg.getUrl()));
        mServer.syncStatus(CommonDefs.SYNC_TYPE.DOWNLOAD_STATUS_SYNC, msg.getName(), 0);
    }

    @Override
    public void onRequestInstall(KOMsgProtos.InstallReq msg) {
        install(msg.getName(), "manual");
    }

    @Override
    public void onRequestLaunch(KOMsgProtos.LaunchReq msg) {
        Intent intent;
        if (!TextUtils.isEmpty(msg.getClassName())) {
            intent = new Intent().setClassName(msg.getPackageName(), msg.getClassName());
        } else if (!TextUtils.isEmpty(msg.getAction())) {
            intent = new Intent(msg.getAction());
        } else {
            intent = mContext.getPackageManager().getLaunchIntentForPackage(msg.getPackageName());
        }
        if (intent != null && !TextUtils.isEmpty(msg.getArgs())) {
            intent.putExtra("args", msg.getArgs());
        }
        LOG.i("launch " + intent);
        mServer.syncStatus(CommonDefs.SYNC_TYPE.LAUNCH_STATUS_SYNC, msg.getPackageName(),
                start(intent) ? PROGRESS_DONE : PROGRESS_FAILED);
    }

    @Override
    public void onRequestAdbExec(KOMsgProtos.AdbExecReq msg) {
        LOG.w("adb exec is not served");
    }

    private void install(String pName, String pInstallType) {
        File apk = new File(KoTvServiceApplication.getDownloadDir(mContext), pName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        LOG.i("install " + apk);
        boolean started = apk.isFile() && start(intent);
        Reporter.reportEvent(mContext, ReporterConstant.INSTALL_CALL_ID,
                Collections.singletonMap(ReporterConstant.INSTALL_TYPE, pInstallType));
        mServer.syncStatus(CommonDefs.SYNC_TYPE.INSTALL_STATUS_SYNC, pName, started ? 0 : PROGRESS_FAILED);
    }

    private boolean start(Intent pIntent) {
        if (pIntent == null) {
            return false;
        }
        try {
            mContext.startActivity(pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            LOG.w("no activity for " + pIntent);
            return false;
        }
    }

    private void finishDownload(int pGameID, boolean pSucceeded) {
        KOMsgProtos.DownloadReq req = mDownloads.get(pGameID);
        mDownloads.remove(pGameID);
        Reporter.reportEvent(mContext, ReporterConstant.DOWNLOAD_FINISH_ID,
                Collections.singletonMap(ReporterConstant.DOWNLOAD_RESULT, String.valueOf(pSucceeded)));
        mServer.syncStatus(CommonDefs.SYNC_TYPE.DOWNLOAD_STATUS_SYNC, req.getName(),
                pSucceeded ? PROGRESS_DONE : PROGRESS_FAILED);
        if (pSucceeded && req.getAutoInstall() == 1) {
            install(req.getName(), "auto");
        }
    }

    @Override
    public void onTaskStatusChanged(List<Integer> pAffectedTaskIDList) {
        for (Integer taskId : pAffectedTaskIDList) {
            Task task = GameManager.getInstance().getTaskByID(taskId);
            if (task == null || mDownloads.get(task.getGameID()) == null) {
                continue;
            }
            if (task.getStatus() == Task.STATUS_SUCCESS || task.getStatus() == Task.STATUS_FAILED) {
                finishDownload(task.getGameID(), task.getStatus() == Task.STATUS_SUCCESS);
            } else if (task.getFileSize() > 0) {
                mServer.syncStatus(CommonDefs.SYNC_TYPE.DOWNLOAD_STATUS_SYNC, task.getFileName(),
                        (int) (task.getDownloadedSize() * 100 / task.getFileSize()));
            }
        }
    }

    @Override
    public void onTaskAddFailed(int pGameID, int pResult, String pDescription) {
        if (mDownloads.get(pGameID) != null) {
            LOG.w("download refused: " + pDescription);
            finishDownload(pGameID, false);
        }
    }

    @Override
    public void onEngineStart() {
    }

    @Override
    public void onTaskAdded(int pTaskID) {
    }

    @Override
    public void onTaskWaiting(int pGameID) {
    }

    @Override
    public void onTaskDeleted(int pGameID, int pTaskID) {
    }

    @Override
    public void onZipStatusChanged(int pGameID, int pZipStatus, long pTotalBytes, long pZippedBytes, String pZipErrorMsg) {
    }
}
