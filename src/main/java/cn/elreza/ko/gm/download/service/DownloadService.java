/*
 * Android service that fronts the shared DownloadEngine singleton and relays its events to
 * registered IDownloadListener objects. onCreate builds an EngineNotifyHandler, and initEngine
 * hands it to the engine, so engine notifications come back as Messages. Those Messages are
 * decoded in handleMessage and fanned out by the broadcast methods on the handler's thread. The
 * add methods check GameManager for duplicates first and report a rejection by posting a failure
 * Message to the same handler, so callers learn the outcome only through listeners. A package
 * broadcast receiver marks games installed or deletes their records when matching apps are
 * installed, updated or removed. The listener list is shared state guarded by the service's
 * monitor.
 */
package cn.elreza.ko.gm.download.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.elreza.ko.gm.GameManager;
import cn.elreza.ko.gm.constants.Key;
import cn.elreza.ko.gm.constants.What;
import cn.elreza.ko.gm.db.GameDBManager;
import cn.elreza.ko.gm.download.core.DownloadEngine;
import cn.elreza.ko.gm.download.core.Result;
import cn.elreza.ko.gm.download.listener.IDownloadListener;
import cn.elreza.ko.gm.download.vo.Task;
import cn.elreza.ko.gm.vo.Game;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.DeviceUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * DownloadService
 *
 */
public class DownloadService extends Service {

    private static final Logger LOG = Logger.getLogger(DownloadService.class);
    /** 定义引擎监听器 */
    private List<IDownloadListener> mDownloadListeners;
    /** 引擎消息Handler(往外抛消息) */
    private EngineNotifyHandler mEngineNotifyHandler;

    /**
     * One binder instance is created per service and returned from every onBind call.
     */
    private final IBinder mBinder = new DownLoadBinder();
    /** 下载引擎 */
    private DownloadEngine mDownloadEngine;
    /** 应用状态变化广播接收器 */
    private AppStatusBroadcastReceiver mAppStatusBroadcastReceiver;

    @Override
    public IBinder onBind(Intent pIntent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        LOG.d("onCreate()");
        super.onCreate();
        // The engine is a process-wide singleton, so every instance of this service drives the
        // same engine.
        mDownloadEngine = DownloadEngine.getInstance();
        // The handler must exist before initEngine, which passes it to the engine. A no-argument
        // Handler binds to the looper of the creating thread, which is the main thread for
        // onCreate, so listener callbacks run there.
        mEngineNotifyHandler = new EngineNotifyHandler(this);
        mDownloadListeners = new ArrayList<IDownloadListener>();
        registerAppStatusBroadCastReceiver();
    }

    @Override
    public void onDestroy() {
        LOG.d("onDestroy()");
        // The engine is released before the receiver is unregistered. The release is called even
        // if initEngine was never called.
        releaseEngine();
        unRegisterAppStatusBroadCastReceiver();
        super.onDestroy();
    }

    /**
     * 初始化Engine（仅在尚未初始化时）
     *
     * @param pSystemPath ETM主目录
     */
    public void initEngine(String pSystemPath) {
        LOG.d("initEngine(" + pSystemPath + ")");
        // The check stops repeated initEngine calls, for example from several bound clients, from
        // initialising the engine again. Later calls with a different path are ignored.
        if (!mDownloadEngine.isEngineInitialed()) {
            mDownloadEngine.init(this, pSystemPath, mEngineNotifyHandler);
        }
    }

    public boolean isEngineInitialed() {
        return mDownloadEngine.isEngineInitialed();
    }

    /**
     * 释放Engine资源
     *
     */
    private void releaseEngine() {
        mDownloadEngine.release();
    }

    /**
     * 注册下载引擎监听器
     *
     * @param pListener 引擎监听器
     */
    public synchronized void registerDownloadListener(IDownloadListener pListener) {
        // Null is ignored, and duplicates are detected with equals, so a listener registered twice
        // still receives one callback per event.
        if (pListener != null && !mDownloadListeners.contains(pListener)) {
            LOG.d("Register DownloadListener (Service) " + pListener);
            mDownloadListeners.add(pListener);
        }
    }

    /**
     * 取消注册下载引擎监听器
     *
     * @param pListener 引擎监听器
     */
    public synchronized void unregisterDownloadListener(IDownloadListener pListener) {
        if (mDownloadListeners.contains(pListener)) {
            LOG.d("Unregister DownloadListener (Service) " + pListener);
            mDownloadListeners.remove(pListener);
        }
    }

    /**
     * 注册广播接收器
     */
    private void registerAppStatusBroadCastReceiver() {
        // The null check keeps the receiver from being registered twice.
        if (mAppStatusBroadcastReceiver == null) {
            LOG.d("init() register appStatus receiver");
            mAppStatusBroadcastReceiver = new AppStatusBroadcastReceiver();
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            mFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            mFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: URI, and without this data scheme the filter
            // would match none of them.
            mFilter.addDataScheme("package");
            // The receiver is registered on the application context, and unregisterReceiver in the
            // matching method uses the same context.
            getApplicationContext().registerReceiver(mAppStatusBroadcastReceiver, mFilter);
        }
    }

    /**
     * 反注册广播接收器
     */
    private void unRegisterAppStatusBroadCastReceiver() {
        if (mAppStatusBroadcastReceiver != null) {
            getApplicationContext().unregisterReceiver(mAppStatusBroadcastReceiver);
            // Clearing the field lets a later call to the register method set up a new receiver.
            mAppStatusBroadcastReceiver = null;
        }
    }

    /**
     * 提交一个游戏任务给引擎<br>
     * 1. 查询游戏是否已存在，若已存在，通知返回GAME_ALREADY_EXIST <br>
     * 2. 查询游戏是否已有任务<br>
     * 3. 若存在，通知返回TASK_ALREADY_EXIST错误<br>
     * 4. 若不存在，创建任务并提交给引擎
     *
     * @param pGame 游戏
     */
    public void addGameTask(Game pGame) {
        // A game that GameManager already knows is rejected with GAME_ALREADY_EXIST, even if it
        // has no task. Otherwise an existing task for the same game ID gives TASK_ALREADY_EXIST.
        // Both rejections are sent to the handler as arg1 = game ID and arg2 = code, and the
        // handler drops them when the game ID is not positive.
        Game mGame = GameManager.getInstance().getGame(pGame.getID());
        if (mGame == null) {
            Task mTask = GameManager.getInstance().getTaskByGameID(pGame.getID());
            if (mTask == null) {
                // The new task copies the game's file name, size, URL and path, starts as waiting,
                // and is attached to the game before the engine receives the game.
                mTask = new Task();
                mTask.setStatus(Task.STATUS_WAITING); // 任务状态
                mTask.setFileName(pGame.getFileName()); // 任务文件名
                mTask.setFileSize(pGame.getFileSize()); // 任务文件大小
                mTask.setUrl(pGame.getFileUrl());
                mTask.setFilePath(pGame.getFilePath());
                mTask.setGameID(pGame.getID());
                pGame.setTask(mTask);
                mDownloadEngine.addGameTask(pGame);
            } else {
                // 1103：添加任务失败
                mEngineNotifyHandler.obtainMessage(What.ENGINE_EXTERNAL_TASK_ADD_FAILED, pGame.getID(),
                        Result.TASK_ALREADY_EXIST).sendToTarget();
            }
        } else {
            mEngineNotifyHandler.obtainMessage(What.ENGINE_EXTERNAL_TASK_ADD_FAILED, pGame.getID(),
                    Result.GAME_ALREADY_EXIST).sendToTarget();
        }
    }

    /**
     * 提交一个ETM任务给引擎<br>
     * 1. 查询该游戏是否已有任务<br>
     * 2. 若存在，通知返回TASK_ALREADY_EXIST错误<br>
     * 3. 若不存在，提交给引擎
     *
     * @param pTask 任务
     */
    public void addTask(Task pTask) {
        // Unlike addGameTask, only an existing task for the game ID blocks the add. Whether the
        // game itself is already known is not checked.
        Task mTask = GameManager.getInstance().getTaskByGameID(pTask.getGameID());
        if (mTask == null) {
            mDownloadEngine.addTask(pTask);
        } else {
            mEngineNotifyHandler.obtainMessage(What.ENGINE_EXTERNAL_TASK_ADD_FAILED, pTask.getGameID(),
                    Result.TASK_ALREADY_EXIST).sendToTarget();
        }
    }

    /**
     * 提交HTTP任务给引擎,这里没有再次检查有效性了<br>
     *
     * @param pTask 要添加的DownloadTask
     */
    public void addHttpTask(Task pTask, String pCidCheckCode) {
        mDownloadEngine.addHttpTask(pTask, pCidCheckCode);
    }

    /**
     * 暂停引擎
     */
    public void pauseEngine() {
        mDownloadEngine.pauseEngine();
    }

    /**
     * 恢复引擎
     */
    public void resumeEngine() {
        mDownloadEngine.resumeEngine();
    }

    /**
     * 暂停任务
     *
     * @param pTask 任务
     */
    public void pauseTask(Task pTask) {
        mDownloadEngine.pauseTask(pTask);
    }

    /**
     * 暂停HTTP任务
     *
     * @param pTask 任务
     */
    public void pauseHttpTask(Task pTask) {
        mDownloadEngine.pauseHttpTask(pTask);
    }

    /**
     * 恢复任务
     *
     * @param pTask
     */
    public void resumeTask(Task pTask) {
        mDownloadEngine.resumeTask(pTask);
    }

    /**
     * 删除任务<br>
     * 删除Task，同时删除磁盘上的数据
     *
     * @param pTask 任务
     */
    public void deleteTask(Task pTask) {
        // Both this method and deleteHttpTask pass true to the engine, which the doc comments
        // describe as also deleting the data on disk.
        mDownloadEngine.deleteTask(pTask, true);
    }

    /**
     * 删除游戏
     *
     * @param pGame 游戏
     */
    public void deleteGame(Game pGame) {
        // A null game does nothing. When a task exists, deletion goes through the engine and this
        // method sends no deleted event itself.
        if (pGame != null) {
            Task mTask = GameManager.getInstance().getTaskByGameID(pGame.getID());
            if (mTask != null) {
                // 已有任务，直接删除任务
                deleteTask(mTask);
            } else {
                // 无任务，直接删除游戏和文件
                GameDBManager.getInstance().deleteGame(pGame.getID());
                // The file is located as filePath/fileName. The boolean result of delete is not
                // checked, so a failed delete still reports the game as deleted.
                File mFile = new File(pGame.getFilePath(), pGame.getFileName());
                LOG.d("deleteGameFile " + mFile.getPath());
                if (mFile.exists()) {
                    mFile.delete();
                }
                // Task ID 0 stands for "no task". The event is sent synchronously on the calling
                // thread rather than through the handler.
                broadcastTaskDeletedEvent(pGame.getID(),0);
            }
        }
    }

    /**
     * 删除任务<br>
     * 删除HttpTask,同时删除磁盘上的数据
     *
     * @param pTask 任务
     */
    public void deleteHttpTask(Task pTask) {
        mDownloadEngine.deleteHttpTask(pTask, true);
    }

    /**
     * 提交一个解压请求给引擎<br>
     *
     * @param pTask
     */
    public void unzipGame(Task pTask) {
        mDownloadEngine.unzipGame(pTask);
    }

    /**
     * 更新游戏信息
     *
     * @param pGameID
     */
    private void updateGameInfo(int pGameID) {
        // IDs below GameDBManager.LOCAL_GAMEID_BASE skip the refresh entirely. Otherwise a refresh
        // needs the game record plus an existing regular file at filePath/fileName.
        if (pGameID >= GameDBManager.LOCAL_GAMEID_BASE) {
            // 仅对 ID 不小于 900000 的游戏更新信息
            Game mGame = GameManager.getInstance().getGame(pGameID);
            if (mGame != null) {
                File mGameFile = new File(mGame.getFilePath(), mGame.getFileName());
                if (mGameFile.exists() && mGameFile.isFile()) {
                    // 根据本地文件更新游戏信息
                    GameManager.getInstance().updateLocalGameInfo(this, mGameFile, mGame.getType(), pGameID);
                }
            }
        }
    }

    // Private, Reporting function

    /** 通知等待 */
    private synchronized void broadcastTaskWaitingEvent(int pGameID) {
        // Each broadcast method holds the same monitor as register and unregister, so the list
        // cannot be changed by another thread during the loop. An exception thrown by one listener
        // is logged, and the remaining listeners are still called.
        if (mDownloadListeners.size() > 0) {
            int indexer = 0;
            int length = mDownloadListeners.size();
            for (indexer = 0; indexer < length; indexer++) {
                try {
                    IDownloadListener mListener = mDownloadListeners.get(indexer);
                    mListener.onTaskWaiting(pGameID);
                } catch (Exception e) {
                    LOG.w("broadcastTaskWaitingEvent.error " + e.toString());
                }
            }
        }
    }

    /** 通知添加ETM任务成功 */
    private synchronized void broadcastTaskAddedEvent(int pTaskID) {
        if (mDownloadListeners.size() > 0) {
            int indexer = 0;
            int length = mDownloadListeners.size();
            for (indexer = 0; indexer < length; indexer++) {
                try {
                    IDownloadListener mListener = mDownloadListeners.get(indexer);
                    mListener.onTaskAdded(pTaskID);
                } catch (Exception e) {
                    LOG.w("broadcastTaskAddedEvent.error " + e.toString());
                }
            }
        }
    }

    /** 通知添加ETM任务失败 */
    private synchronized void broadcastTaskAddFailedEvent(int pGameID, int pErrorCode) {
        if (mDownloadListeners.size() > 0) {
            int indexer = 0;
            int length = mDownloadListeners.size();
            for (indexer = 0; indexer < length; indexer++) {
                try {
                    IDownloadListener mListener = mDownloadListeners.get(indexer);
                    // The description is built again for each listener. A code below 404 reaches
                    // listeners with an empty description.
                    mListener.onTaskAddFailed(pGameID, pErrorCode, Result.errorCodeToString(this, pErrorCode));
                } catch (Exception e) {
                    LOG.w("broadcastTaskAddedEvent.error " + e.toString());
                }
            }
        }
    }

    /** 通知任务删除 */
    private synchronized void broadcastTaskDeletedEvent(int pGameID, int pTaskID) {
        if (mDownloadListeners.size() > 0) {
            int indexer = 0;
            int length = mDownloadListeners.size();
            for (indexer = 0; indexer < length; indexer++) {
                try {
                    IDownloadListener mListener = mDownloadListeners.get(indexer);
                    mListener.onTaskDeleted(pGameID, pTaskID);
                } catch (Exception e) {
                    LOG.w("broadcastTaskDeletedEvent.error " + e.toString());
                }
            }
        }
    }

    /** 任务状态变化，一次性全部返回 */
    private synchronized void broadcastTaskStatusChangedEvent(List<Integer> pChangedIDs) {
        // The same list instance is handed to every listener, so a listener that changes it
        // affects the listeners after it.
        if (mDownloadListeners.size() > 0) {
            int indexer = 0;
            int length = mDownloadListeners.size();
            for (indexer = 0; indexer < length; indexer++) {
                try {
                    IDownloadListener mListener = mDownloadListeners.get(indexer);
                    mListener.onTaskStatusChanged(pChangedIDs);
                } catch (Exception e) {
                    LOG.w("broadcastTaskStatusChangedEvent.error " + e.toString());
                }
            }
        }
    }

    /** 通知引擎启动事件 */
    private synchronized void broadcastEngineStartEvent() {
        if (mDownloadListeners.size() > 0) {
            int indexer = 0;
            int length = mDownloadListeners.size();
            for (indexer = 0; indexer < length; indexer++) {
                try {
                    IDownloadListener mListener = mDownloadListeners.get(indexer);
                    mListener.onEngineStart();
                } catch (Exception e) {
                    LOG.w("broadcastEngineStartEvent.error " + e.toString());
                }
            }
        }
    }

    /** 引擎事件：解压状态变更 */
    private synchronized void broadcastUnzippingEvent(int pGameID, int pStatus, long pTotalSize, long pDoneSize,
            String pErrorMessage) {
        // pStatus is one of the numbers 1 to 4 chosen in handleMessage: start, in progress, finish
        // and fail.
        if (mDownloadListeners.size() > 0) {
            int indexer = 0;
            int length = mDownloadListeners.size();
            for (indexer = 0; indexer < length; indexer++) {
                try {
                    IDownloadListener mListener = mDownloadListeners.get(indexer);
                    mListener.onZipStatusChanged(pGameID, pStatus, pTotalSize, pDoneSize, pErrorMessage);
                } catch (Exception e) {
                    LOG.w("broadcastUnzippingEvent.error " + e.toString());
                }
            }
        }
    }

    /**
     * The handler is static and holds the service only weakly, so queued messages do not keep a
     * destroyed service reachable. Messages that arrive once it is gone are dropped.
     */
    private static final class EngineNotifyHandler extends Handler {

        private WeakReference<DownloadService> mRef;

        public EngineNotifyHandler(DownloadService pService) {
            mRef = new WeakReference<DownloadService>(pService);
        }

        @Override
        public void handleMessage(Message msg) {

            // If the service has already been collected, the message is discarded without any
            // listener being told.
            DownloadService mService = mRef.get();
            if (mService == null) {
                return;
            }

            Bundle bundle = msg.getData();
            switch (msg.what) {
            case What.ENGINE_EXTERNAL_INITIALED:// start
                mService.broadcastEngineStartEvent();
                break;
            case What.ENGINE_EXTERNAL_TASK_STATUS_CHANGED:// 状态变更
                LOG.d("EngineNotifyHandler.engine_external_task_status_changed "
                        + (msg.obj != null && msg.obj instanceof List));
                // The cast is unchecked: only the List type is verified, and the elements are
                // assumed to be Integer task IDs.
                if (msg.obj != null && msg.obj instanceof List) {
                    List<Integer> mList = (List<Integer>)msg.obj;
                    mService.broadcastTaskStatusChangedEvent(mList);
                }
                break;
            case What.ENGINE_EXTERNAL_TASK_WAITING:// 通知等待
                // For the waiting and added events, arg1 carries the ID, and a value of 0 or below
                // is dropped.
                if (msg.arg1 > 0) {
                    mService.broadcastTaskWaitingEvent(msg.arg1);
                }
                break;
            case What.ENGINE_EXTERNAL_TASK_ADDED:// 任务添加
                if (msg.arg1 > 0) {
                    mService.broadcastTaskAddedEvent(msg.arg1);
                }
                break;
            case What.ENGINE_EXTERNAL_TASK_ADD_FAILED:// 添加任务失败
                if (msg.arg1 > 0) {
                    // arg1 is the game ID and arg2 the result code, matching the Messages that
                    // addGameTask and addTask post.
                    mService.broadcastTaskAddFailedEvent(msg.arg1, msg.arg2);
                }
                break;
            case What.ENGINE_EXTERNAL_TASK_DELETED:// 任务删除
                // Here arg1 is the task ID and arg2 the game ID, so they are swapped into the
                // game-first order of broadcastTaskDeletedEvent. The test passes unless both fail:
                // arg1 = 0 with arg2 = 0 is relayed, but arg1 = -1 with arg2 = 0 is dropped.
                if (msg.arg1 >= 0 || msg.arg2 > 0) {
                    mService.broadcastTaskDeletedEvent(msg.arg2, msg.arg1);
                }
                break;
            case What.ENGINE_EXTERNAL_UNZIP_START:// 解压状态 1
                if (bundle != null) {
                    // A missing bundle key yields game ID 0, byte counts of 0 and a null error
                    // message rather than an exception.
                    mService.broadcastUnzippingEvent(bundle.getInt(Key.BUNDLE_UNZIP_GAMEID, 0),
                            1,
                            bundle.getLong(Key.BUNDLE_UNZIP_TOTALBYTES, 0),
                            bundle.getLong(Key.BUNDLE_UNZIP_PROCESSEDBYTES, 0),
                            bundle.getString(Key.BUNDLE_UNZIP_ERROR_MESSAGE));
                }
                break;
            case What.ENGINE_EXTERNAL_UNZIPPING:// 解压状态 2
                if (bundle != null) {
                    mService.broadcastUnzippingEvent(bundle.getInt(Key.BUNDLE_UNZIP_GAMEID, 0),
                            2,
                            bundle.getLong(Key.BUNDLE_UNZIP_TOTALBYTES, 0),
                            bundle.getLong(Key.BUNDLE_UNZIP_PROCESSEDBYTES, 0),
                            bundle.getString(Key.BUNDLE_UNZIP_ERROR_MESSAGE));
                }
                break;
            case What.ENGINE_EXTERNAL_UNZIP_FINISH:// 解压状态 3，并更新游戏信息
                if (bundle != null) {
                    mService.broadcastUnzippingEvent(bundle.getInt(Key.BUNDLE_UNZIP_GAMEID, 0),
                            3,
                            bundle.getLong(Key.BUNDLE_UNZIP_TOTALBYTES, 0),
                            bundle.getLong(Key.BUNDLE_UNZIP_PROCESSEDBYTES, 0),
                            bundle.getString(Key.BUNDLE_UNZIP_ERROR_MESSAGE));
                    // The game info is refreshed only after listeners have heard about the
                    // finished unzip, and with the same game ID taken from the bundle.
                    mService.updateGameInfo(bundle.getInt(Key.BUNDLE_UNZIP_GAMEID, 0));
                }
                break;
            case What.ENGINE_EXTERNAL_UNZIP_FAIL:// 解压状态 4
                if (bundle != null) {
                    mService.broadcastUnzippingEvent(bundle.getInt(Key.BUNDLE_UNZIP_GAMEID, 0),
                            4,
                            bundle.getLong(Key.BUNDLE_UNZIP_TOTALBYTES, 0),
                            bundle.getLong(Key.BUNDLE_UNZIP_PROCESSEDBYTES, 0),
                            bundle.getString(Key.BUNDLE_UNZIP_ERROR_MESSAGE));
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * IBinder
     *
     */
    public class DownLoadBinder extends Binder {

        /**
         * Clients in the same process cast the IBinder they receive to this class to get the
         * service object directly.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * 应用安装、替换、删除广播接收器
     *
     */
    public class AppStatusBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // For a package: URI, the scheme-specific part is the bare package name. The filter's
            // data scheme means these intents carry such a URI.
            String pkgName = intent.getData().getSchemeSpecificPart();
            LOG.d("delete app package name :" + pkgName);
            if (!TextUtils.isEmpty(pkgName)) {
                // Packages that do not match any known game are ignored.
                Game mGame = GameManager.getInstance().getGameByPackageName(pkgName);
                if (mGame != null) {
                    Task mTask = mGame.getTask();
                    // Both a fresh install and an update mark the game installed.
                    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                            || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                        GameManager.getInstance().updateGameStatus(mGame.getID(), Game.STATUS_INSTALLED);
                        if (mTask != null) {
                            // 安装成功，通知任务状态变更
                            ArrayList<Integer> mList = new ArrayList<Integer>();
                            mList.add(mTask.getID());
                            broadcastTaskStatusChangedEvent(mList);

                            // The installer at filePath/fileName is deleted once the package is
                            // installed. A game without a task keeps its file.
                            StringBuffer mAPKFile = new StringBuffer(mGame.getFilePath())
                            .append(File.separator)
                            .append(mGame.getFileName());

                            File mFile = new File(mAPKFile.toString());
                            if (mFile != null && mFile.exists()) {
                                //删除本地安装包
                                mFile.delete();
                            }
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                            && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        // On uninstall, the game record is removed through GameManager. The local
                        // file is not touched here. An update's removed broadcast (replacing) keeps
                        // it.
                        GameManager.getInstance().deleteGame(mGame);
                    }
                }
            }
        }
    }

    /**
     * 系统信息
     */
    public String getSystemInfo() {
        // Builds "SDK_RELEASE_MANUFACTURER_MODEL". For example, API level 33 with release 13 gives
        // "33_13_" followed by the manufacturer, an underscore and the model.
        StringBuilder sdk_ver = new StringBuilder();
        sdk_ver.append(Build.VERSION.SDK_INT).append("_");
        sdk_ver.append(Build.VERSION.RELEASE);
        sdk_ver.append("_");
        sdk_ver.append(Build.MANUFACTURER);
        sdk_ver.append("_");
        sdk_ver.append(Build.MODEL);
        return sdk_ver.toString();
    }

    /**
     * 设备ID
     */
    public String getIMEI() {
        return DeviceUtils.getDeviceId(this);
    }
}
