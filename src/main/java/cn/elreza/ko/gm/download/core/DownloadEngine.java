/*
 * Runs a download service on its own looper thread that drives a native download library and a
 * Java HTTP downloader, stores task and game state through GameDBManager and reports changes to a
 * caller's Handler. Callers get the singleton and call init(). Most public methods return
 * Result.NOT_INITIALED until native init succeeds on the engine thread. Native tasks wait in
 * mTaskQueue and are started by a periodic refresh, which also keeps mQueryTaskListResult in step
 * with native callbacks. HTTP tasks for two special game ids run in HTTPDLThread workers tracked
 * by URL, and downloaded games pass to an unzip pool.
 */
package cn.elreza.ko.gm.download.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.elreza.ko.gm.GameManager;
import cn.elreza.ko.gm.constants.Key;
import cn.elreza.ko.gm.constants.What;
import cn.elreza.ko.gm.db.GameDBManager;
import cn.elreza.ko.gm.download.vo.Task;
import cn.elreza.ko.gm.vo.Game;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.CIDUtils;
import cn.elreza.ko.util.FileSystemUtils;
import cn.elreza.ko.util.ZipUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Download Engine(Native Service)
 */
public class DownloadEngine extends Thread {
    /**
     * Passed to the native init call as its version argument.
     */
    private static final String ENGINE_VERSION = "1.0";                // Engine Version

    /**
     * Used twice: given to setMaxTask after native init, and used by refreshTaskInTread as the
     * limit on native tasks that are running or paused before it takes another task from the
     * waiting queue.
     */
    private static final int DEFAULT_MAX_TASK = 2;                     // Default Max Download Task
    /**
     * Min and max are both 1, so each pool below has one worker and runs one job at a time.
     * Further jobs wait in the 2000-slot queue. Once that queue is full, execute throws
     * RejectedExecutionException under the executor's default policy.
     */
    private static final int mMinThreadNum = 1;                        // Min Download Thread Number
    private static final int mMaxThreadNum = 1;                        // Max Download Thread Number

    /**
     * Period of the refresh loop on the engine thread. It is also the minimum gap between unzip
     * progress notices in PSPUnZipStatusListener.onProcess.
     */
    private static final long DEFAULT_UPDATE_DELAY = 1500; //ms         // Update Task Interval

    /**
     * Shared by the engine, the unzip workers and the HTTP workers, so the log lines from all
     * threads come from this one logger.
     */
    private static final Logger LOG = Logger.getLogger(DownloadEngine.class);
    /**
     * Guards only the lazy creation of the singleton in getInstance.
     */
    private static final Object mLock = new Object();
    /**
     * Guards mTaskQueue and the bodies of addTask, addGameTask, unzipGame, addTaskInThread,
     * pauseEngineInTread and resumeEngineInTread. Java monitors are reentrant, so unzipGame may be
     * called while this lock is already held.
     */
    private static final Object mEngineLock = new Object();
    /**
     * Guards mHttpTaskMap. Adding, pausing and deleting HTTP tasks, and the worker's own removal
     * of its entry, all go through this lock.
     */
    private static final Object mHTTPDLLock = new Object();

    /**
     * Static, so there is one engine per process. releaseInThread sets it back to null, and the
     * next getInstance then builds a new Thread object instead of reusing the finished one.
     */
    private static DownloadEngine mEngine = null;                       // Singleton 

    /******************************* Init Data *****************************************/
    private boolean     mIsInitialed = false;                           // Flag: Init Success
    /**
     * Handed to native init and to ZipUtils.unzip. It must be set by init() before start(),
     * because run() reads it.
     */
    private Context     mContext;                                       // Init Data
    /**
     * Absolute path passed to native init. It is read on the engine thread inside the init retry
     * loop.
     */
    private String      mSystemPath;                                    // Init Data
    /**
     * Receives every What.ENGINE_EXTERNAL_* notice. Each send is guarded by a null check, so a
     * null handler only silences notices.
     */
    private Handler     mNotifyHandler;                                 // Engine Update Task Callback

    /*********************************************************************/

    /********************************run********************************/
    private EngineHandler       mEngineHandler; //thread

    /**
     * Assigned in init() before the thread starts. Engine-thread code, HTTP workers and public
     * methods all use it, so none of them may run before init().
     */
    private GameDBManager       mGameDBManager;
    /**
     * False while the engine is globally paused. refreshTaskInTread then stops moving tasks out of
     * the waiting queue, while pause and resume of single tasks still work.
     */
    private boolean             mRunning = false;

    /**
     * Read by addTaskInThread right after createtask returns 0, to give the new Task its native
     * id. No Java method in this class assigns it; init hands this object to native code.
     */
    private int                 mLastAddedTaskID;                       // thread

    /**
     * Compared with each mirrored task in refreshTaskInTread right after gettaskrunningstatus or
     * gettaskinfo. No Java method in this class assigns it.
     */
    private Task                mQueryTaskResult;                       // thread
    /**
     * Mirror of the tasks known to the native library, keyed by native task id. Reads go through
     * get(i) inside try/catch, so an index that has just vanished yields null and that entry is
     * skipped.
     */
    private List<Task>          mQueryTaskListResult = new ArrayList<Task>();   // thread attach to native
    /**
     * Native tasks waiting for a free slot, in insertion order. refreshTaskInTread takes them from
     * index 0, so the queue is first in, first out.
     */
    private List<Task>          mTaskQueue = new ArrayList<Task>();     // thread
    /**
     * Game ids currently queued for or being unzipped. The list is synchronized because the unzip
     * worker removes ids while the engine thread adds them. An id stays here until UnzipThread or
     * its listener takes it out.
     */
    private List<Integer>       mUnzipQueue = Collections.synchronizedList(new ArrayList<Integer>()); // thread, unzip workers

    /**
     * At most one HTTP download per URL. addHttpTask rejects a URL already present, and the
     * worker's finally block removes its own entry.
     */
    private Map<String, HTTPDLThread> mHttpTaskMap 
                                = new HashMap<String, HTTPDLThread>();    // HTTPDL : URL<->Thread thread

    /**
     * Single-worker pool for UnzipThread jobs, so archives are extracted one at a time.
     */
    private ThreadPoolExecutor  mZipThreadPool
                                = new ThreadPoolExecutor (
                                        mMinThreadNum,
                                        mMaxThreadNum, 
                                        120, 
                                        TimeUnit.SECONDS, 
                                        new ArrayBlockingQueue<Runnable> (2000),
                                        new UnzipThreadFactory ());

    /**
     * Single-worker pool for HTTPDLThread jobs, so HTTP downloads run one after another. A later
     * task stays queued and has its map entry until the earlier one returns.
     */
    private ThreadPoolExecutor  mHttpDLThreadPool
                                = new ThreadPoolExecutor (
                                        mMinThreadNum,
                                        mMaxThreadNum, 
                                        120, 
                                        TimeUnit.SECONDS, 
                                        new ArrayBlockingQueue<Runnable> (2000),
                                        new HttpDLThreadFactory ());

    /**
     * Captured in run() so releaseInThread can quit the loop from inside a handler callback.
     */
    private Looper mLooper;
    
    /*********************************************************************/

    private DownloadEngine () {
    }

    /**
     * DownloadEngine 获取接口
     * @return 返回 DownloadEngine 对象
     */
    public static DownloadEngine getInstance () {
        // The lock makes check-and-create atomic, so two threads cannot each build an engine.
        synchronized (mLock) {
            if(mEngine == null) {
                mEngine = new DownloadEngine ();
            }
        }
        // 这里注意，Download Engine初始化完成才可以调用大部分的接口
        return mEngine;
    }

    /**
     * True from the first successful native init until releaseInThread clears it. Every public
     * request method checks this before doing any work.
     */
    public boolean isEngineInitialed () {
        return mIsInitialed;
    }

    /**
     * Starts the engine thread. Thread.run() does nothing here, because the engine is built
     * without a Runnable. The looper must be prepared before EngineHandler is created, since a
     * Handler binds to the looper of the thread that constructs it.
     */
    @Override
    public void run () {
        super.run ();
        Looper.prepare();
        mLooper = Looper.myLooper();

        // Until this line runs, mEngineHandler is null. In that window release() and the posting
        // methods skip their messages.
        mEngineHandler = new EngineHandler(this);
        
        LOG.d("Download Engine Thread Start!");
        
        // No retry limit: the thread keeps calling native init every 200 ms until it returns 0,
        // and Looper.loop is not reached before that.
        while(!mIsInitialed) {
            // Init Native
            int ret = this.init (mContext, this, mSystemPath, ENGINE_VERSION, 0);
            if (0 == ret) {
                this.setMaxTask(DEFAULT_MAX_TASK);
                mIsInitialed = true;
                mRunning = true;
                // The message is queued now but handled only once Looper.loop below starts. Its
                // case restores the waiting and unzip queues, then falls through into the first
                // refresh.
                mEngineHandler.sendEmptyMessage(EngineHandler.engine_init_success);
            }
            else {
                LOG.w("Engine Initial Fail : " + ret + ". It will try again after 200ms.");
                try {
                    Thread.sleep (200);
                } catch (InterruptedException e) {
                
                }
            }
        }
        
        // Blocks until mLooper.quit() in releaseInThread. run() then returns and the thread ends
        // for good, since a Thread cannot be started twice.
        Looper.loop();
        
        // 父类Thread执行run()代码后就结束, 需要注意
    }
    /**
     * Download Engine初始化接口
     * @param pContex Android AP Context
     * @param pSystemPath: 手机 AP目录, 绝对路径
     * @param pNotifyHandler: Engine状态变化监听
     */
    public void init (Context pContex, String pSystemPath, Handler pNotifyHandler) {
        // Stores the init data, then starts the thread only if it is not alive. A second call on a
        // running engine updates the fields but does not restart native init.
        LOG.d("init()");
        // init data
        mContext      = pContex;
        mSystemPath   = pSystemPath;
        mNotifyHandler = pNotifyHandler;

        mGameDBManager = GameDBManager.getInstance();
        
        //init 
        if(!this.isAlive()){
            this.start();
        }
    }

    /**
     * Download Engine 退出清理接口
     */
    public void release () {
        // Only posts the request. The native tasks are paused and uninit runs later, on the engine
        // thread, in releaseInThread.
        if(mIsInitialed && mEngineHandler != null) {
            mEngineHandler.sendEmptyMessage(EngineHandler.engine_release);
        }
    }

    /**
     * 添加下载任务
     * @param pTask 一个Task对象
     * @return 0 成功
     *      -2 : Engine未初始化就调用其他接口
     */
    public int addTask (Task pTask) {
        // Only queues the task. The refresh loop later hands it to addTaskInThread when fewer than
        // DEFAULT_MAX_TASK native tasks are running or paused and the engine is not paused.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
        }
        else {
            synchronized (mEngineLock) {
                // A task the queue already contains is ignored, and the method still returns 0
                // with no notice.
                if (!this.mTaskQueue.contains (pTask)) {
                    this.mTaskQueue.add (pTask);
                    // The row is written and the game is marked STATUS_WAITING, so
                    // resumeWaitingQueue can reload it after a restart.
                    this.mGameDBManager.insertTask (pTask);
                    this.mGameDBManager.updateGameStatus(pTask.getGameID(), Game.STATUS_WAITING);
                    
                    if(this.mNotifyHandler != null) {
                        this.mNotifyHandler.obtainMessage (
                                What.ENGINE_EXTERNAL_TASK_WAITING, 
                                pTask.getGameID(), 0).sendToTarget();

                    }
                }
            }
        }
        return ret;
    }

    /**
     * 添加下载任务
     * @param pGame
     * @return
     *      0 : 成功
     *     -2 : Engine未初始化就调用其他接口
     */
    public int addGameTask(Game pGame) {
        // Same as addTask, except that the Game row is inserted before the task row. The waiting
        // notice carries pGame.getID() instead of the task's game id.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
        }
        else {
            synchronized (mEngineLock) {
                Task task = pGame.getTask();
                if (!this.mTaskQueue.contains (task)) {
                    this.mTaskQueue.add (task);
                    this.mGameDBManager.insertGame(pGame);
                    this.mGameDBManager.insertTask (task);
                    this.mGameDBManager.updateGameStatus(task.getGameID(), Game.STATUS_WAITING);
                    
                    if(this.mNotifyHandler != null) {
                        this.mNotifyHandler.obtainMessage (
                                What.ENGINE_EXTERNAL_TASK_WAITING, 
                                pGame.getID(), 0).sendToTarget();

                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * 添加HTTP方式下载任务
     * @param pTask 一个Task对象
     * @param pCIDCheck CID校验用数据, 如果无数据可为null or ""
     * @return 0 成功
     *      -2 : Engine未初始化就调用其他接口
     */
    public int addHttpTask (Task pTask, String pCIDCheck) {
        // The whole body runs under mHTTPDLLock. The map check, the DB rewrite and the put cannot
        // interleave with pause, delete or a worker removing its own entry.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
            return ret;
        }
        
        synchronized (mHTTPDLLock) {
            // Check Task First. A null task has no game id (0), so its notice is dropped.
            if (pTask == null || !pTask.isValid()) {
                // An invalid task is reported only through ENGINE_EXTERNAL_TASK_ADD_FAILED with
                // Result.INVALID_TASK, and the method still returns 0.
                if(mNotifyHandler != null) {
                    this.mNotifyHandler.obtainMessage (
                            What.ENGINE_EXTERNAL_TASK_ADD_FAILED, 
                            pTask == null ? 0 : pTask.getGameID(), 
                            Result.INVALID_TASK).sendToTarget();
                }
                return ret;
            }

            // Only the SPECIAL_TASK_UPDATE and SPECIAL_TASK_SO game ids take the HTTP path. Any
            // other id returns 0 with no notice and nothing stored.
            int gameId = pTask.getGameID();
            // 只处理 HTTPDL 任务(java only)
            if (gameId != Task.SPECIAL_TASK_UPDATE 
                    && gameId!= Task.SPECIAL_TASK_SO) {
                return ret;
            }
            
            // A second add for a URL that still has a live worker is refused with
            // Result.TASK_ALREADY_EXIST.
            if (mHttpTaskMap.containsKey(pTask.getUrl())) {
                if(mNotifyHandler != null) {
                    this.mNotifyHandler.obtainMessage (
                            What.ENGINE_EXTERNAL_TASK_ADD_FAILED, 
                            pTask.getGameID(), 
                            Result.TASK_ALREADY_EXIST).sendToTarget();
                }
                return ret;
            }

            // Progress carries over only for the same URL, a paused old task and a partial file
            // still on disk. Example: the old row is paused at 3,000,000 of 10,000,000 bytes and
            // the file exists, so the new task starts at 3,000,000 and the worker later asks for
            // bytes=3000000- .
            Task oldTask = mGameDBManager.queryTaskByGameID(gameId);
            if (oldTask != null && !TextUtils.isEmpty(oldTask.getUrl())
                    && oldTask.getUrl().equals(pTask.getUrl())
                        && oldTask.getStatus() == Task.STATUS_PAUSED) {
                // 如果暂停任务的文件仍存在,则继续使用已下载部分
                File temp = new File(oldTask.getFilePath(), oldTask.getFileName());
                if(temp.exists()) {
                    // 重刷这两个字段
                    pTask.setDownloadedSize(oldTask.getDownloadedSize());
                    pTask.setFileSize(oldTask.getFileSize());
                }
            }
            // DB中删除旧的 GAME_ID 的任务
            mGameDBManager.deleteTaskByGameID(gameId);

            // A fresh HTTP task id is taken after the old row is deleted, so the stored task for
            // this game id is the new one.
            pTask.setID(mGameDBManager.generateHTTPTaskID());
            mGameDBManager.insertTask(pTask);

            // 开始新的下载线程
            HTTPDLThread taskThread = new HTTPDLThread(pTask, pCIDCheck);
            // Execute comes before put, but the lock is still held. The worker's finally calls
            // removeHttpTaskMap, which needs this same lock, so it cannot remove the entry before
            // it is added. The HTTPDLThread constructor has already sent the waiting notice.
            mHttpDLThreadPool.execute(taskThread);
            mHttpTaskMap.put(pTask.getUrl(), taskThread);
        }

        return ret;
    }

    /**
     * 全局暂停
     * @return  0 : 成功
     *               -2 : Engine未初始化就调用其他接口
     */
    public int pauseEngine () {
        // Posts the request. mRunning changes, and running native tasks are paused, only when
        // pauseEngineInTread runs on the engine thread.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
        }
        else {
            if(mEngineHandler != null) {
                this.mEngineHandler.obtainMessage (
                    EngineHandler.engine_internal_pause_engine)
                    .sendToTarget();
            }
        }
        return ret;
    }
    
    /**
     * 全局恢复
     * @return  0 : 成功
     *               -2 : Engine未初始化就调用其他接口
     */
    public int resumeEngine () {
        // Posts the request. resumeEngineInTread resumes the paused native tasks and only then
        // sets mRunning back to true.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
        }
        else {
            if(mEngineHandler != null) {
                this.mEngineHandler.obtainMessage (
                    EngineHandler.engine_internal_resume_engine)
                    .sendToTarget();
            }
        }
        return ret;
    }
    
    /**
     * 暂停下载任务
     * @param pTask Task对象
     * @return  0 : 成功
     *               -2 : Engine未初始化就调用其他接口
     */
    public int pauseTask (Task pTask) {
        // The Task is passed as msg.obj. The handler ignores a null obj, so a null task is
        // accepted and does nothing.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
        }
        else {
            if(mEngineHandler != null) {
                this.mEngineHandler.obtainMessage (
                        EngineHandler.engine_internal_pause_task, pTask)
                    .sendToTarget();
            }
        }
        return ret;
    }

    /**
     * 暂停HTTP下载任务
     * @param pTask Task对象
     * @return  0 : 成功
     *               -2 : Engine未初始化就调用其他接口
     */
    public int pauseHttpTask (Task pTask) {
        // Does nothing when the URL has no entry, which happens when the worker has finished or
        // was never added.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
            return ret;
        }
        
        // This only signals the worker, under mHTTPDLLock so that its entry cannot go between the
        // lookup and the signal. The worker saves status 2 itself once it leaves its read loop.
        synchronized (mHTTPDLLock) {
            if (pTask != null && mHttpTaskMap.containsKey(pTask.getUrl())) {
                HTTPDLThread taskThread = mHttpTaskMap.get(pTask.getUrl());
                // A worker still waiting in the pool sees the flag at the top of run() and returns
                // without any notice. A running worker leaves its read loop after the current
                // read.
                taskThread.setRunning(false);
            }
        }
        
        return ret;
    }
    
    /**
     * 恢复某个下载的任务
     * @param pTask Task对象
     * @return  0 : 成功
     *               -2 : Engine未初始化就调用其他接口
     */
    public int resumeTask (Task pTask) {
        // Posts the request. resumeTaskInThread acts only on tasks with a native id above 0, so
        // tasks still in the waiting queue are not affected.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
        }
        else {
            if(mEngineHandler != null) {
                this.mEngineHandler.obtainMessage (
                        EngineHandler.engine_internal_resume_task, pTask)
                    .sendToTarget();
            }
        }
        return ret;
    }

    /**
     * 取消某个下载的任务
     * @param pTask Task对象
     * @param pDeleteFile 此参数未使用
     * @return  0 : 成功
     *               -2 : Engine未初始化就调用其他接口
     */
    public int deleteTask (Task pTask, boolean pDeleteFile) {
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
        }
        else {
            if(mEngineHandler != null) {
                // Whether files are deleted is decided in the handler, not from pDeleteFile. It
                // deletes for every task except a SPECIAL_TASK_UPDATE task in STATUS_SUCCESS.
                this.mEngineHandler.obtainMessage (
                        EngineHandler.engine_internal_destory_task, pTask)
                    .sendToTarget();
            }
        }
        return ret;
    }

    /**
     * 取消HTTP方式下载的任务
     * @param pTask Task对象
     * @param pDeleteFile 是否删除临时或下载完毕的文件
     * @return  0 : 成功
     *              -2 : Engine未初始化就调用其他接口
     */
    public int deleteHttpTask (Task pTask, boolean pDeleteFile) {
        // Unlike deleteTask, this works at once on the calling thread, under mHTTPDLLock.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
            return ret;
        }
        
        synchronized (mHTTPDLLock) {
            if (pTask == null) {
                return ret;
            }

            // 如果线程存在,则停止下载
            if (mHttpTaskMap.containsKey(pTask.getUrl())) {
                HTTPDLThread taskThread = mHttpTaskMap.get(pTask.getUrl());
                // Stops a running worker at its next loop check. The pool's remove then drops the
                // worker only if it is still queued and has not started.
                taskThread.setRunning(false);
                
                // 退出线程
                mHttpDLThreadPool.remove(taskThread);
                // The map entry is removed here, so the worker's own removeHttpTaskMap in finally
                // later finds nothing to remove.
                mHttpTaskMap.remove(pTask.getUrl());
            }

            // 删除 DB
            mGameDBManager.deleteTaskByGameID(pTask.getGameID());
            //  如果有下载完毕的文件,同样删除
            if (pDeleteFile) {
                // Deletes the file by path whether it is a partial or a finished download.
                File temp = new File(pTask.getFilePath(), pTask.getFileName());
                if (temp.exists()) {
                   temp.delete(); 
                }
            }
            
            // arg1 is the task id and arg2 the game id, the same layout deleteTaskInThread uses
            // for this notice.
            if(mNotifyHandler != null) {
                this.mNotifyHandler.obtainMessage (
                        What.ENGINE_EXTERNAL_TASK_DELETED,
                        pTask.getID(), 
                        pTask.getGameID()).sendToTarget();
            }
        }
        
        return ret;
    }
    
    /**
     * 删除HTTP启动的下载线程
     * @param pTask Task对象
     */
    private void removeHttpTaskMap(Task pTask) {
        // Called from the worker's finally block, so the URL can be added again once its download
        // ends in any way.
        synchronized (mHTTPDLLock) {
            if (pTask != null && mHttpTaskMap.containsKey(pTask.getUrl())) {
                mHttpTaskMap.remove(pTask.getUrl());
            }
        }
    }
    
    /**
     * 添加游戏解压缩任务
     * @param pTask Task对象
     * @return 0 : 成功
     *              -2 : Engine未初始化就调用其他接口
     */
    public int unzipGame (Task pTask) {
        // Queues at most one unzip per game id. Ids of 0 or below, and ids already in mUnzipQueue,
        // are ignored with result 0.
        int ret = 0;
        if (!mIsInitialed) {
            ret = Result.NOT_INITIALED;
        }
        else {
            synchronized(mEngineLock) {
                LOG.d("unzipGame start");
                if (pTask != null && pTask.getGameID () > 0 
                        && !mUnzipQueue.contains (pTask.getGameID ())) {
                    LOG.d("add game to unzip pool : T" + pTask.getID() 
                            + "G" + pTask.getGameID());
                    LOG.d("    filepath : " + pTask.getFilePath());
                    LOG.d("    filename : " + pTask.getFileName());

                    // The worker gets the DB row, not pTask, so the file path and name come from
                    // the database. A null row makes UnzipThread.run do nothing, and the id then
                    // stays in mUnzipQueue.
                    Task taskInDB = mGameDBManager.queryTaskByGameID(pTask.getGameID());
                    // The game id is queued before execute so the same game cannot be unzipped
                    // twice. UnzipThread removes it on failure, on finish, or when there is
                    // nothing to unzip.
                    mUnzipQueue.add (pTask.getGameID()); // 防止重复加入
                    mZipThreadPool.execute (new UnzipThread(DownloadEngine.this, taskInDB));
                }
                LOG.d("unzipGame end");
            }
        }
        return ret;
    }

    /**
     * Runs on the engine thread. Running native tasks are paused first, so their time cost is
     * saved before uninit.
     */
    private void releaseInThread () {
        if (mIsInitialed) {
            Task taskResult = null;
            int size = mQueryTaskListResult.size ();
            for (int i = 0 ; i < size; i++) {
                try{
                    taskResult = mQueryTaskListResult.get(i);
                }catch(Exception e){
                    taskResult = null;
                }
                
                if (taskResult != null 
                        && taskResult.getStatus () == Task.STATUS_RUNNING) {
                    this.pauseTaskInThread (taskResult);
                }
            }
            
            // Cleared before uninit, so public calls from this point return Result.NOT_INITIALED.
            this.mIsInitialed = false;
            this.uninit ();
            // Quitting ends Looper.loop in run(), so messages still pending, including the next
            // refresh, are dropped.
            this.mLooper.quit();
            // mEngine is the static singleton, which here is this same thread. Nulling it lets
            // getInstance create a new engine.
            this.mEngine.interrupt();
            this.mEngine = null;
        }
    }
    
    /**
     * Called once after native init succeeds. It puts DB tasks in STATUS_WAITING back into the
     * waiting queue and skips those already queued, for example ones added between init and this
     * message.
     */
    private void resumeWaitingQueue() {
        LOG.d("resumeWaitingQueue() start " + mTaskQueue.size());
        List<Task> taskListResult 
                    = this.mGameDBManager.queryTasksByStatus(new Integer[]{Task.STATUS_WAITING});
        if (taskListResult != null && taskListResult.size () > 0) {
            synchronized(mEngineLock) {
                // 重新加入队列
                for(Task t : taskListResult) {
                    if (!this.mTaskQueue.contains (t)) {
                        this.mTaskQueue.add (t);
                    }
                }
            }
        }
        LOG.d("resumeWaitingQueue() end " + mTaskQueue.size());
    }
    
    /**
     * Restarts unzipping for games left in STATUS_DOWNLOADED or STATUS_ZIPING. unzipGame ignores
     * ids already in mUnzipQueue.
     */
    private void resumeUnzippingQueue() {
        LOG.d("resumeUnzippingQueue() start " + mUnzipQueue.size());
        List<Game> gameList = this.mGameDBManager.queryGameList(true,
                new Integer[]{Game.STATUS_DOWNLOADED, Game.STATUS_ZIPING});
        if(gameList != null && gameList.size() > 0) {
            for(Game g : gameList) {
                // Ids at or above GameDBManager.LOCAL_GAMEID_BASE are skipped and never queued for
                // unzip here.
                if (g.getID() < GameDBManager.LOCAL_GAMEID_BASE) {
                    Task t = g.getTask();
                    if(t != null) {
                        this.unzipGame(t);
                    }
                }
            }
        }
        LOG.d("resumeUnzippingQueue() end " + mUnzipQueue.size());
    }

    /**
     * Runs on the engine thread under mEngineLock. It does nothing once the engine is released.
     */
    private void addTaskInThread (Task pTask) {
        synchronized(mEngineLock) {
            LOG.d("addTaskInThread");
            if (mIsInitialed) {
                // Starts as INVALID_TASK, so a task that fails isValid() is reported with that
                // code and its DB rows are removed as below.
                int ret = Result.INVALID_TASK;
                //check task
                if(pTask.isValid()) {
                    // The cid argument is empty and the game id goes in as user data text.
                    // jniRefeshTask parses that text back into a game id.
                    ret = this.createtask ("", pTask.getUrl(), 
                            pTask.getFilePath(), pTask.getFileName(), 
                            pTask.getFileSize(), pTask.getType(), 
                            String.valueOf(pTask.getGameID()));
                    LOG.d("addTaskInThread (" + pTask.getGameID() + ") result " + ret);
                    if(0 == ret) {
                        // The task takes mLastAddedTaskID as its native id and joins the mirror
                        // before the DB rows are written.
                        pTask.setID (mLastAddedTaskID);
                        mQueryTaskListResult.add (pTask);
                        this.mGameDBManager.insertTask (pTask);
                        this.mGameDBManager.updateGameStatus(pTask.getGameID(), Game.STATUS_DOWNLOADING);
                        if(mNotifyHandler != null) {
                            mNotifyHandler.obtainMessage (
                                    What.ENGINE_EXTERNAL_TASK_ADDED, 
                                    mLastAddedTaskID, 0).sendToTarget();
                        }
                        return;
                    }
                }

                // On any failure other than TASK_ALREADY_EXIST, the game and its task rows are
                // deleted and getAllTasks is called. On TASK_ALREADY_EXIST the rows are kept.
                if(ret != Result.TASK_ALREADY_EXIST) {
                    this.mGameDBManager.deleteGame(pTask.getGameID());
                    this.mGameDBManager.deleteTaskByGameID(pTask.getGameID());
    
                    // 失败时从引擎中刷新任务
                    this.getAllTasks();
                }

                if(mNotifyHandler != null) {
                    this.mNotifyHandler.obtainMessage (
                            What.ENGINE_EXTERNAL_TASK_ADD_FAILED, 
                            pTask.getGameID(), 
                            ret).sendToTarget();
                }
            }
        }
    }

    /**
     * Only tasks with a native id above 0 can be paused. When the native pause returns 0, the time
     * since the last resume is added to the stored cost.
     */
    private void pauseTaskInThread (Task pTask) {
        if (!mIsInitialed) {
            return;
        }

        if (pTask.getID() > 0) {
            int ret = this.pausetask(pTask.getID());
            if(ret == 0) {
                Task taskInDB = mGameDBManager.queryTaskByGameID(pTask.getGameID());
                if(taskInDB != null) {
                    long cost = taskInDB.getTimeCost();
                    long finish = System.currentTimeMillis();
                    long resume = taskInDB.getResumeTime();
                    // Example: stored cost 60,000 ms, resumed at 1,000,000 and paused at
                    // 1,030,000. The new cost is 1,030,000 − 1,000,000 + 60,000 = 90,000 ms.
                    taskInDB.setTimeCost(finish - resume + cost);
                    this.mGameDBManager.updateTaskTimeCost(taskInDB);
                }
            }
        }
    }

    /**
     * Records the resume time, so the next pause or finish adds only the span after this point.
     */
    private void resumeTaskInThread (Task pTask) {
        if (!mIsInitialed) {
            return;
        }

        if (pTask.getID() > 0) {
            int ret = this.resumetask(pTask.getID());
            if(ret == 0) {
                Task taskInDB = mGameDBManager.queryTaskByGameID(pTask.getGameID());
                if(taskInDB != null) {
                   taskInDB.setResumeTime(System.currentTimeMillis());
                   this.mGameDBManager.updateTaskTimeCost(taskInDB);
                }
            }
        } 
    }
    
    /**
     * The game row is read before it is deleted, so its file path and name are still known when
     * the file is removed below.
     */
    private void deleteTaskInThread (Task pTask, boolean pDeleteFile) {
        if (!mIsInitialed) {
            return;
        }

        Game gameInDB = mGameDBManager.queryGame(pTask.getGameID(), true);
        this.mGameDBManager.deleteGame(pTask.getGameID());
        
        // An id above 0 means the native library holds the task. A running or waiting task is
        // paused first, so its time cost is saved before destroytask.
        if (pTask.getID() > 0) {
            if (pTask.getStatus() == Task.STATUS_RUNNING
                    || pTask.getStatus() == Task.STATUS_WAITING) {
                this.pauseTaskInThread(pTask);
            }
            
            int ret = this.destroytask (pTask.getID(), pDeleteFile);
            if(ret == 0) {
                // The mirror entry is dropped only when destroytask returns 0. On failure it stays
                // and the refresh loop keeps polling it.
                mQueryTaskListResult.remove (pTask);
                if(pDeleteFile) {
                    LOG.d("deleteTaskInThread " + (gameInDB == null ? "null" : gameInDB.getName()));
                    if(gameInDB != null) {
                        File temp = new File(gameInDB.getFilePath(), 
                                gameInDB.getFileName());
                        LOG.d("deleteTaskInThread " + temp.getPath());
                        if(temp.exists()) {
                            temp.delete();
                        }
                    }
                }
            }
        } 
        else {
            // A task without a native id exists only in the waiting queue and the DB, so no native
            // call is made for it.
            synchronized(mEngineLock) {
                if(mTaskQueue.contains(pTask)) {
                    mTaskQueue.remove(pTask);
                }
            }
            // A waiting task's row is stored under minus its game id (see insertTask).
            this.mGameDBManager.deleteTaskByGameID(pTask.getGameID());
        }
        // Runs in both branches. The delete notice is sent even when destroytask failed.
        this.mGameDBManager.deleteTask(pTask.getID(), pTask.getGameID());
        if(mNotifyHandler != null) {
            this.mNotifyHandler.obtainMessage (
                    What.ENGINE_EXTERNAL_TASK_DELETED,
                    pTask.getID(), 
                    pTask.getGameID()).sendToTarget();
        }
    }

    /**
     * Runs on the engine thread and reschedules itself every DEFAULT_UPDATE_DELAY ms. It polls
     * native status, updates the mirror and DB, restarts failed tasks and moves at most one
     * waiting task per cycle into the native library.
     */
    private void refreshTaskInTread() {
        int size = 0;
        Task taskResult = null;

        // An empty mirror means this is the first cycle after init, or no native task exists.
        // getAllTasks is called, then each task found in STATUS_PAUSED is resumed.
        if (mQueryTaskListResult.size() < 1) {
            getAllTasks();

            // 恢复暂停的任务
            size = mQueryTaskListResult.size ();
            for (int i = 0 ; i < size ; i++) {

                try{
                    taskResult = mQueryTaskListResult.get(i);
                }catch(Exception e) {
                    taskResult = null;
                }

                if (taskResult != null 
                        && taskResult.getStatus () == Task.STATUS_PAUSED) {
                    this.resumeTaskInThread(taskResult);
                }
            }
        }

        boolean statusChanged = false;
        int taskDownloading = 0;
        List<Integer> taskChangedIds = new ArrayList<Integer>();

        size = mQueryTaskListResult.size ();
        for (int i = 0 ; i < size ; i++) {

            try{
                taskResult = mQueryTaskListResult.get(i);
            }catch(Exception e){
                taskResult = null;
            }

            if (taskResult == null || taskResult.getStatus () == Task.STATUS_SUCCESS) {
                continue;
            }

            // When the running-status query does not return 0, the full info query is tried. Only
            // a 0 result lets the fields be copied from mQueryTaskResult.
            int ret = this.gettaskrunningstatus (taskResult.getID());
            LOG.d("gettaskrunningstatus(" + taskResult.getID() + ") " 
                    + taskResult.getFileName() + " " + ret);
            if(ret != 0) {
                ret = this.gettaskinfo (taskResult.getID());
                LOG.d("gettaskinfo(" + taskResult.getID() + ") " 
                        + taskResult.getFileName() + " " + ret);
            }
            // Only changed tasks are copied, written to the DB and listed in taskChangedIds.
            if (ret == 0 && taskResult.isStatusChanged (mQueryTaskResult)) {
                statusChanged = true;
                taskChangedIds.add (taskResult.getID ());

                // update struct
                taskResult.setStatus (mQueryTaskResult.getStatus ());
                taskResult.setDownloadedSize (mQueryTaskResult.getDownloadedSize ());
                taskResult.setDownloadSpeed (mQueryTaskResult.getDownloadSpeed ());
                taskResult.setFileSize(mQueryTaskResult.getFileSize());
                // update db
                this.mGameDBManager.updateTaskStatus(taskResult);
            }

            // DL Task Count mgmt
            if (taskResult.getStatus () == Task.STATUS_RUNNING || 
                    taskResult.getStatus () == Task.STATUS_PAUSED) {
                // Paused tasks count toward the limit too. Example: one running and one paused
                // task give 2, which equals DEFAULT_MAX_TASK, so no waiting task starts.
                taskDownloading++;
            }

            // 中断的任务重新恢复
            if (taskResult.getStatus () == Task.STATUS_FAILED) {
                // A failed task is resumed on every cycle in which it is still in STATUS_FAILED.
                this.resumeTaskInThread(taskResult);
            }
        }
        synchronized (mEngineLock) {
            // Only one waiting task is taken per cycle. When one is taken, this cycle's
            // status-changed notice is skipped because of the else-if below.
            if (taskDownloading < DEFAULT_MAX_TASK && mTaskQueue.size() > 0 && mRunning) {
                LOG.d("Add task from Waiting Queue " + mTaskQueue.size());
                if(mEngineHandler != null) {
                    // 如果等待队列有任务则添加
                    LOG.d("Get Task From Waiting Queue");
                    // Removed from the queue before the add message is handled. If createtask then
                    // fails, the task is not put back.
                    Task waitingTask = mTaskQueue.remove(0);
                    if(mEngineHandler != null && waitingTask != null) {
                        mEngineHandler.obtainMessage (EngineHandler.engine_internal_add_task,
                                waitingTask).sendToTarget ();
                    }
                }
            }
            else if (statusChanged == true && mNotifyHandler != null) {
                mNotifyHandler.obtainMessage (
                        What.ENGINE_EXTERNAL_TASK_STATUS_CHANGED,
                        taskChangedIds).sendToTarget ();
            }
        }
        
        if (mEngineHandler != null) {
            // Existing refresh messages are removed first, so only one is pending even though both
            // init success and refresh land here.
            this.mEngineHandler.removeMessages(EngineHandler.refresh_task_thread);
            this.mEngineHandler.sendEmptyMessageDelayed(EngineHandler.refresh_task_thread, 
                    DEFAULT_UPDATE_DELAY);
        }
    }
    
    /**
     * Runs under mEngineLock. It does nothing when the engine is already paused, so repeated pause
     * requests are harmless.
     */
    private void pauseEngineInTread() {
        synchronized(mEngineLock) {
            if(mRunning) {
                LOG.d("pauseEngineInTread()");
                mRunning = false;
                Task t;
                // The mirror is refreshed before scanning, so the running status checked below
                // comes from the latest native data.
                getAllTasks();
                int size = mQueryTaskListResult.size ();
                for (int i = 0 ; i < size ; i++) {
                    try {
                        t = mQueryTaskListResult.get (i);
                    } catch (Exception e) {
                       t = null;
                    }
                    //status
                    if (t != null 
                            && t.getStatus () == Task.STATUS_RUNNING) {
                        LOG.d("    pause task : " + t.getGameID());
                        this.pauseTaskInThread (t);
                    }
                }
            }
        }
    }

    /**
     * mRunning is set back to true only after every paused task has been resumed, so the refresh
     * loop does not start queued tasks during the loop.
     */
    private void resumeEngineInTread() {
        synchronized(mEngineLock) {
            if(!mRunning) {
                LOG.d("resumeEngineInTread()");
                getAllTasks();
                Task t;
                int size = mQueryTaskListResult.size ();
                for (int i = 0 ; i < size ; i++) {
                    try {
                        t = mQueryTaskListResult.get (i);
                    } catch (Exception e) {
                       t = null;
                    }
                    //status
                    if (t != null 
                            && t.getStatus () == Task.STATUS_PAUSED) {
                        LOG.d("    resume task : " + t.getGameID());
                        this.resumeTaskInThread(t);
                    }
                }
                mRunning = true;
            }
        }
    }
    
    // 解压缩线程
    private class UnzipThread implements Runnable {
        /**
         * Set once by the constructor. Both run() and the listener read the game id and file
         * location from it.
         */
        private Task mTask;
        /**
         * Held weakly. run() and the listener read it back with get() and use the result without a
         * null check.
         */
        private WeakReference<DownloadEngine> mRef;
        /**
         * Set by onStart and reused by the progress and finish notices, which do not receive the
         * total.
         */
        private long mTotalBytes;
        /**
         * Starts at 0, so the first onProcess call always sends a notice.
         */
        private long mNotifyTime;
        
        public UnzipThread(DownloadEngine pEngine, Task pTask) {
            this.mTask= pTask;
            this.mRef = new WeakReference<DownloadEngine>(pEngine);
        }
        
        @Override
        public void run() {
            // Only PSP games are extracted. Other known games skip extraction, and an unknown game
            // id does nothing.
            if(mTask != null && mTask.getGameID() > 0) {
                Game g = GameManager.getInstance().getGame(mTask.getGameID());
                if(g != null && g.getType() == Game.TYPE_PSP) {
                    DownloadEngine engine = this.mRef.get();

                    LOG.d("ZipThread.filepath " + mTask.getFilePath());
                    LOG.d("ZipThread.filename " + mTask.getFileName());

                    File downloadedFile = new File(mTask.getFilePath(), mTask.getFileName());
                    LOG.d("ZipThread.downloadFile " + downloadedFile.getPath());
                    if (downloadedFile.exists() && downloadedFile.isFile() 
                            && downloadedFile.canRead ()) {
                        // Extracts into the directory that holds the archive. On success the queue
                        // entry is removed in onFinish, not here.
                        boolean bSuccess = ZipUtils.unzip (engine.mContext, 
                                downloadedFile.getPath(), 
                                mTask.getFilePath(),
                                new PSPUnZipStatusListener());
                        // A false result leaves the queue here as well, so a later unzipGame call
                        // for this game is accepted.
                        if(!bSuccess){
                            engine.mUnzipQueue.remove (Integer.valueOf(mTask.getGameID ())); // 防止重复加入
                        }
                    }
                    else{
                        // A missing, unreadable or non-regular file also frees the game id. No
                        // notice is sent in this case.
                        engine.mUnzipQueue.remove (Integer.valueOf(mTask.getGameID ())); // 防止重复加入
                    }
                }
                else if(g != null) {
                    // Nothing to unzip: the game leaves the queue, so a later download of it is
                    // finished again.
                    mUnzipQueue.remove (Integer.valueOf(mTask.getGameID ()));
                    // An APK game keeps its current status. Every other non-PSP game is marked
                    // STATUS_INSTALLED directly.
                    if (g.getType() == Game.TYPE_APK) {
                        LOG.d ("name :" + g.getName () + "is downloaded");
                    }
                    else {
                        GameManager.getInstance().updateGameStatus (g.getID(), Game.STATUS_INSTALLED);
                    }
                }
            }
        }

        /**
         * Receives callbacks from ZipUtils.unzip and turns them into game status updates and unzip
         * notices on mNotifyHandler.
         */
        private class PSPUnZipStatusListener implements ZipUtils.IUnZipStatusListener {

            public PSPUnZipStatusListener () {
                
            }
            
            @Override
            public void onStart(long pTotalBytes) {
                mTotalBytes = pTotalBytes;
                DownloadEngine engine = mRef.get();
                // The game moves to STATUS_ZIPING before the start notice, so listeners that read
                // the status see it already set.
                GameManager.getInstance().updateGameStatus (mTask.getGameID(), 
                        Game.STATUS_ZIPING);
                if(engine.mNotifyHandler != null) {
                    // Message.getData creates the Bundle when it is absent, so the values put into
                    // it travel with the message.
                    Message m = engine.mNotifyHandler.obtainMessage (What.ENGINE_EXTERNAL_UNZIP_START);
                    Bundle datas = m.getData ();
                    datas.putInt (Key.BUNDLE_UNZIP_GAMEID, mTask.getGameID());
                    datas.putLong (Key.BUNDLE_UNZIP_TOTALBYTES, pTotalBytes);
                    m.sendToTarget ();
                }
            }

            @Override
            public void onProcess(long pUnZipedBytes) {
                DownloadEngine engine = mRef.get();
                long curr = System.currentTimeMillis();
                // Throttle example: a call at time 1,000 sends a notice and sets the next allowed
                // time to 2,500. Calls at 2,500 or earlier are dropped, and the first call after
                // 2,500 sends the next notice.
                if(curr > mNotifyTime) {
                    mNotifyTime = curr + DEFAULT_UPDATE_DELAY;
                    if(engine.mNotifyHandler != null) {
                        Message m = engine.mNotifyHandler.obtainMessage (What.ENGINE_EXTERNAL_UNZIPPING);
                        Bundle datas = m.getData ();
                        datas.putInt (Key.BUNDLE_UNZIP_GAMEID, mTask.getGameID());
                        datas.putLong (Key.BUNDLE_UNZIP_TOTALBYTES, mTotalBytes);
                        datas.putLong (Key.BUNDLE_UNZIP_PROCESSEDBYTES, pUnZipedBytes);
                        m.sendToTarget ();
                    }
                }
            }

            @Override
            public void onFinish(ArrayList<String> pPaths) {
                DownloadEngine engine = mRef.get();
                
                // 删除zip文件
                Task t = GameManager.getInstance().getTaskByGameID(mTask.getGameID());
                if(t != null) {
                    File temp = new File(t.getFilePath(), t.getFileName());
                    if(temp.exists()) {
                        temp.delete();
                    }
                }
                
                // Only the first regular file in pPaths becomes the game's file, with its size,
                // and the game is marked STATUS_INSTALLED. If none is a regular file, neither is
                // updated.
                for(String path : pPaths) {
                    File f = new File(path);
                    if(f.exists() && f.isFile()) {
                        // 修改DB中ISO信息
                        GameManager.getInstance().updateGameFileInfo(mTask.getGameID(), 
                                f.getParent(), f.getName(), f.length());
                        GameManager.getInstance().updateGameStatus (mTask.getGameID(), 
                                Game.STATUS_INSTALLED);
                        break;
                    }
                }
                
                //finish flag
                engine.mUnzipQueue.remove (Integer.valueOf(mTask.getGameID ())); // 防止重复加入
                // The finish notice reports processed bytes equal to the total.
                if(engine.mNotifyHandler != null) {
                    Message m = engine.mNotifyHandler.obtainMessage (What.ENGINE_EXTERNAL_UNZIP_FINISH);
                    Bundle datas = m.getData ();
                    datas.putInt (Key.BUNDLE_UNZIP_GAMEID, mTask.getGameID());
                    datas.putLong (Key.BUNDLE_UNZIP_TOTALBYTES, mTotalBytes);
                    datas.putLong (Key.BUNDLE_UNZIP_PROCESSEDBYTES, mTotalBytes);
                    m.sendToTarget ();
                }
            }

            @Override
            public void onFail(String pMessage) {
                // The game id leaves the queue before the fail notice is sent, so the game can be
                // queued again at once.
                DownloadEngine engine = mRef.get();
                engine.mUnzipQueue.remove (Integer.valueOf(mTask.getGameID ())); // 防止重复加入
                if(engine.mNotifyHandler != null) {
                    Message m = engine.mNotifyHandler.obtainMessage (What.ENGINE_EXTERNAL_UNZIP_FAIL);
                    Bundle datas = m.getData ();
                    datas.putInt (Key.BUNDLE_UNZIP_GAMEID, mTask.getGameID());
                    datas.putString (Key.BUNDLE_UNZIP_ERROR_MESSAGE, pMessage);
                    m.sendToTarget ();
                }
            }
        }
    }
    
    // Called by EngineThread : 底层JNI回调1
    private void jniSendMessage (int pCallback, int pUserData) {
        // Packs the native callback id and user data into a Bundle and posts them to the engine
        // thread. There EngineHandler passes them back to sendMessageHandler, so that native call
        // runs on the looper thread.
        LOG.d("jniSendMessage pCallback = " + pCallback + ", pUserData = " + pUserData);
        if(mEngineHandler != null) {
            Message message = mEngineHandler.obtainMessage (EngineHandler.engine_jni_bridge);
            Bundle datas = new Bundle ();
            datas.putInt (Key.INTENT_JNI_CALLBACK, pCallback);
            datas.putInt (Key.INTENT_JNI_USERDATA, pUserData);
            message.setData (datas);
            message.sendToTarget ();
        }
    }

    // Called by EngineThread : 底层JNI回调2
    private int jniRefeshTask(int id, String cid, int status, String filename,
            long downloadedSize, long fileSize, String filepath, String userData) {

        // Callbacks with id 0 or below, or with an empty file name or path, are ignored and return
        // 0.
        if (id > 0 && !TextUtils.isEmpty(filename) && !TextUtils.isEmpty(filepath)) {
            // Looks the task up by native id first, then by the game id parsed from userData. When
            // neither matches, the native task and its temp file are destroyed and the callback
            // returns 0.
            Task taskInDB = mGameDBManager.queryTaskByID (id);

            if(taskInDB == null) {
                int gameId = -1;
                try {
                    gameId = Integer.parseInt (userData);
                    taskInDB = mGameDBManager.queryTaskByGameID(gameId);  // DB中根据GAME_ID获取
                }catch(NumberFormatException e){}
                
                if(taskInDB == null) {
                    // 此类任务未在DB中查找到
                    int ret = this.destroytask(id, true);
                    if(ret == 0) {
                        LOG.d("jniRefeshTask cannot find DB data! destorytask success!");
                    }
                    else {
                        LOG.d("jniRefeshTask cannot find DB data! destorytask fail!("+ ret +")");
                    }
                    return 0;
                }
            }

            // A finished task only updates the DB, and only when the stored status differs. The
            // game then becomes STATUS_DOWNLOADED and the mirror is left unchanged.
            if(taskInDB != null && status == Task.STATUS_SUCCESS) {
                if(status != taskInDB.getStatus()) {
                    LOG.d("jniRefeshTask update db");
                    taskInDB.setStatus (status);
                    taskInDB.setDownloadedSize (downloadedSize);
                    taskInDB.setFileSize (fileSize);
                    
                    this.mGameDBManager.updateTaskStatus(taskInDB);
                    this.mGameDBManager.updateGameStatus(taskInDB.getGameID(), Game.STATUS_DOWNLOADED);
                }
            }
            else {
                // In this branch taskInDB is not null, because a missing row returned above. The
                // id and file name are set before indexOf runs.
                Task infoTask = taskInDB;
                infoTask.setID (id);
                infoTask.setFileName (filename);
                int index = mQueryTaskListResult.indexOf (infoTask);
                if (index > -1) {
                    // When the task is already mirrored, the mirror's own object is updated and
                    // the DB object is dropped.
                    infoTask = mQueryTaskListResult.get (index);
                }
                infoTask.setStatus (status);
                infoTask.setFileName (filename);
                infoTask.setDownloadedSize (downloadedSize);
                infoTask.setFileSize (fileSize);
                infoTask.setFilePath (filepath);
                LOG.d("jniRefeshTask FileName : " + filename + " FilePath : " + filepath + ", UserDate : " + userData + ", Status : " + status);

                // A numeric userData overrides the game id. Other text is logged and leaves the
                // game id as it was.
                if (!TextUtils.isEmpty (userData)) {
                    try {
                        int gameId = Integer.parseInt (userData);
                        infoTask.setGameID (gameId);
                    }
                    catch (NumberFormatException e) {
                        LOG.w("NumberFormatException : Integer.parseInt('" + userData + "')");
                    }
                }
                // Replaces the entry found by indexOf or appends a new one, so each native id
                // keeps one slot while the matching holds.
                if (index > -1) {
                    mQueryTaskListResult.set (index, infoTask);
                }
                else {
                    mQueryTaskListResult.add (infoTask);
                }
            }
         }
        return 0;
    }
    
    // Called by EngineThread : 底层JNI回调3
    private int jniTaskStatusChanged (int pTaskID, int pStatus, int pErrorCode) {
        // 从DB中读取任务信息
        int index = -1;
        Task task;
        // Only tasks that are both in the DB and in the mirror are handled. For any other id the
        // method returns 0 and sends no notice.
        Task taskInDB = mGameDBManager.queryTaskByID(pTaskID);
        if(taskInDB != null && mQueryTaskListResult.contains(taskInDB)){
            index = mQueryTaskListResult.indexOf(taskInDB);
            
            // Update List Task
            task = mQueryTaskListResult.get(index);
            task.setStatus (pStatus);
            task.setErrorCode(pErrorCode);
            // Game id, path and name are restored from the DB, since the callback carries only id,
            // status and error code.
            task.setGameID (taskInDB.getGameID());
            task.setFilePath (taskInDB.getFilePath());
            task.setFileName (taskInDB.getFileName());

            LOG.d("jniTaskStatusChanged {" + task.statusToString() + "}");
            // Update DB Task
            this.mGameDBManager.updateTaskStatus(task);

            if(pStatus == Task.STATUS_SUCCESS
                    || pStatus == Task.STATUS_PAUSED
                    || pStatus == Task.STATUS_RUNNING
                    || pStatus == Task.STATUS_FAILED) {
                Task taskCost = this.mGameDBManager.queryTaskByGameID(task.getGameID());
                LOG.d("taskCost " + taskCost);
                if(taskCost != null) {
                    // Entering RUNNING stamps the resume time. PAUSED, FAILED and SUCCESS add the
                    // span since then to the cost and set the finish time, the same sum as
                    // pauseTaskInThread.
                    if(pStatus == Task.STATUS_RUNNING) {
                        taskCost.setResumeTime (System.currentTimeMillis());
                    }
                    else {
                        long cost = taskCost.getTimeCost();//必须累加
                        long finish = System.currentTimeMillis();
                        long resume = taskCost.getResumeTime();
                        taskCost.setFinishTime(finish);
                        taskCost.setTimeCost(finish - resume + cost);
                        //完成 finish status,设定DownloadedSize为FileSize
                        if(pStatus == Task.STATUS_SUCCESS) {
                            // On success the downloaded size is set to the file size and saved
                            // again, so progress reads 100%.
                            task.setDownloadedSize(task.getFileSize());
                            this.mGameDBManager.updateTaskStatus(task);
                        }
                    }
                    LOG.d("cost : " + taskCost.getTimeCost() 
                            + ", finishTime : " + taskCost.getFinishTime()
                            + ", resumeTime : " + taskCost.getResumeTime());
                    this.mGameDBManager.updateTaskTimeCost(taskCost);
                }
            }
            
            if (pStatus == Task.STATUS_SUCCESS) {
                File tempCheckFile = new File(task.getFilePath (), task.getFileName ());
                File tempCheckFileTD = new File(task.getFilePath (), task.getFileName ().concat(".td"));
                LOG.d("downloadedFile " + tempCheckFile.getPath() + " exists " + tempCheckFile.exists());
                LOG.d("downloadedTempFile " + tempCheckFileTD.getPath() + " exists " + tempCheckFileTD.exists());
                
                // If neither the file nor its .td temp exists, the native task is destroyed and
                // recreated as a new waiting task through addTaskInThread. The method then returns
                // with no status notice and no unzip.
                if(!tempCheckFile.exists() && !tempCheckFileTD.exists()) {
                    // 文件不存在,在引擎中重新产生TASK
                    int ret = this.destroytask (task.getID(), true);
                    if(0 == ret) {
                        // 从引擎列表强制删除TASK
                        mQueryTaskListResult.remove (task);
                        
                        // 重新产生一个TASK,并添加进引擎
                        Task newTask = new Task();
                        newTask.setStatus(Task.STATUS_WAITING);
                        newTask.setFileName(task.getFileName());
                        newTask.setFileSize(task.getFileSize());
                        newTask.setUrl(task.getUrl());
                        newTask.setFilePath(task.getFilePath());
                        newTask.setGameID(task.getGameID());
                        this.addTaskInThread(newTask);
                        
                        // 这种情况直接返回
                        return 0;
                    }
                }
                
                // 并改变总状态为：等待解压
                this.mGameDBManager.updateGameStatus(task.getGameID(), Game.STATUS_DOWNLOADED);
                // The game becomes STATUS_DOWNLOADED before unzipGame queues it, matching the
                // states resumeUnzippingQueue reloads after a restart.
                this.unzipGame (task);
            }

            // Sends a one-item list holding the native task id, the same payload type as the
            // refresh loop's notice.
            if(this.mNotifyHandler != null) {
                List<Integer> taskChangedIds = new ArrayList<Integer>();
                taskChangedIds.add(pTaskID);
                mNotifyHandler.obtainMessage (
                        What.ENGINE_EXTERNAL_TASK_STATUS_CHANGED,
                        taskChangedIds).sendToTarget();
            }
        }
        
        return 0;
    }
    
    // Called by EngineThread : 底层JNI回调4
    private int jniNetworkChanged (int pResult, int pNetType) {
        // Network changes are only logged, and the native side always gets 0 back.
        LOG.d ("jniNetworkChanged pResult = " + pResult + ", pNetType = " + pNetType);
        return 0;
    }
    
    // Native Methods
    private native int init (Context context, DownloadEngine obj, String pSystemPath, String version, int autoThumbsDown);
    /**
     * Argument order is cid, url, save directory, file name, size, type and user data.
     * addTaskInThread passes the game id as the user data text.
     */
    private native int createtask (String cid, String url, String downloadTD_path, String downloadTD_name, long fileSize, int type, String userData);
    private native int setMaxTask (int maxTask);
    private native int pausetask (int taskid);
    private native int resumetask (int taskid);
    private native int destroytask (int taskid, boolean bDeleteTempFile);
    private native int gettaskrunningstatus (int taskid);
    private native int gettaskstate (int taskid);
    private native int gettaskinfo (int taskid);
    private native int getMaxTask ();
    private native int getAllTasks();
    /**
     * Static counterpart used by the engine_jni_bridge case to hand the callback id and user data
     * back to native code on the engine thread.
     */
    private static native void sendMessageHandler (int pCallback, int pUserData);    // JNI Callback Method
    private native int uninit ();

    //Engine 的消息处理句柄
    private static final class EngineHandler extends Handler {
        /**
         * A weak reference, so the handler does not keep a released engine alive through queued
         * messages.
         */
        private WeakReference<DownloadEngine> mRef;
        
        public EngineHandler(DownloadEngine pEngine) {
            mRef = new WeakReference<DownloadEngine>(pEngine);
        }
        
        @Override
        public void handleMessage (Message msg) {
            super.handleMessage (msg);

            DownloadEngine engine = mRef.get();
            switch (msg.what) {
            // Runs on the engine thread the native callback that jniSendMessage posted.
            case engine_jni_bridge: {
                Bundle datas = msg.getData ();
                LOG.d("EngineHandler : JNI_BRIDGE");

                sendMessageHandler (datas.getInt (Key.INTENT_JNI_CALLBACK),
                        datas.getInt (Key.INTENT_JNI_USERDATA));
            }
                break;
            
            // There is no break: after restoring the queues and notifying listeners, control falls
            // into refresh_task_thread, which starts the refresh loop.
            case engine_init_success:
                LOG.d("Engine Initial Success!");
                engine.resumeWaitingQueue();
                engine.resumeUnzippingQueue();
                // Listeners hear the start only now, so a task added on hearing it is not reloaded
                // from the DB as a waiting one.
                if (engine.mNotifyHandler != null) {
                    engine.mNotifyHandler.obtainMessage (What.ENGINE_EXTERNAL_INITIALED).sendToTarget();
                }
                //从此继续
            case refresh_task_thread:
                // 引擎Watcher
                engine.refreshTaskInTread();
                break;
                
            case engine_internal_pause_engine:
                engine.pauseEngineInTread();
                break;
                
            case engine_internal_resume_engine:
                engine.resumeEngineInTread();
                break;
                
            case engine_release:
                engine.releaseInThread ();
                break;

            case engine_internal_add_task: {
                LOG.d("EngineHandler : engine_internal_add_task");
                if (msg.obj != null && msg.obj instanceof Task) {
                    engine.addTaskInThread ((Task)msg.obj);
                }
            }
                break;
                
            case engine_internal_pause_task: {
                if (msg.obj != null && msg.obj instanceof Task) {
                    engine.pauseTaskInThread ((Task)msg.obj);
                }
            }
                break;
                
            case engine_internal_resume_task: {
                if (msg.obj != null && msg.obj instanceof Task) {
                    engine.resumeTaskInThread ((Task)msg.obj);
                }
            }
                break;
                
            // The delete-file flag is false only for a SPECIAL_TASK_UPDATE task in STATUS_SUCCESS.
            // The flag passed to deleteTask is not used.
            case engine_internal_destory_task: {
                if (msg.obj != null && msg.obj instanceof Task) {
                    Task t = (Task)msg.obj;
                    engine.deleteTaskInThread (t, t.getGameID() != Task.SPECIAL_TASK_UPDATE 
                            || t.getStatus() != Task.STATUS_SUCCESS);
                }
            }
                break;

            default:
                break;
            }
        }
        
        /**
         * The values are message codes for this handler only and must stay distinct, since the
         * switch and removeMessages match on them.
         */
        private static final int engine_jni_bridge = 500;
        private static final int engine_init_success = 1000;
        private static final int engine_release = 1001;
        private static final int engine_internal_add_task = 1002;
        private static final int engine_internal_pause_task = 1003;
        private static final int engine_internal_resume_task = 1004;
        private static final int engine_internal_destory_task = 1005;
        private static final int refresh_task_thread = 1006;
        private static final int engine_internal_pause_engine = 1007;
        private static final int engine_internal_resume_engine = 1008;
    }

    /************ UpZip DownLoad Thread Start ************/  
    private class UnzipThreadFactory implements ThreadFactory {
        /**
         * Names each unzip worker thread so it can be found in thread dumps.
         */
        @Override
        public Thread newThread (Runnable pRunnable) {
            return new Thread (pRunnable, "Unzip-Thread");
        }
    }
    /************ UpZip DownLoad Thread  End ************/

    /************ HttpDL DownLoad Thread Start ************/
    private static final int HTTPDL_CONNECT_TIMEOUT = 5*1000;
    /**
     * An 8 KB read buffer. Each loop pass writes at most this many bytes before checking the pause
     * flag again.
     */
    private static final int HTTPDL_BYTES_BUFFER_SIZE = 1024 * 8;
    /**
     * A read that stalls past 5 s throws. The read loop catches it and the task is saved as paused
     * or failed.
     */
    private static final int HTTPDL_READ_TIMEOUT = 5*1000;
    /**
     * Progress is saved and sent at most once per 1,500 ms, plus once when the stream ends.
     */
    private static final int HTTPDL_MESSAGE_LOOP_TIME = 1500;
    
    // HttpDL下载线程
    private class HTTPDLThread implements Runnable {
        /**
         * Opened in run() and closed on every exit path after it is opened, including the outer
         * catch.
         */
        private RandomAccessFile mLocal;
        private Task mTask;
        /**
         * volatile because setRunning is called from caller threads while the worker reads the
         * flag in its loop.
         */
        private volatile boolean mIsRunning;
        private String mCIDCheck;
        /**
         * Holds only this task's id. The same list object is sent with every status-changed notice
         * from this worker.
         */
        private List<Integer> mNotifyTaskIDs;
        
        /**
         * Runs on the thread that called addHttpTask, inside its lock, and sends the waiting
         * notice before the job is queued.
         */
        public HTTPDLThread (Task pTask, String pCIDCheck) {
            mTask = pTask;
            mCIDCheck = pCIDCheck;
            mIsRunning = true;
            mNotifyTaskIDs = new ArrayList<Integer> ();
            
            // 创建时通知
            if(mNotifyHandler != null) {
                mNotifyHandler.obtainMessage (
                    What.ENGINE_EXTERNAL_TASK_WAITING,
                        pTask.getGameID(),
                        0).sendToTarget();
            }
        } 

        @Override
        public void run() {
            // Declared outside the try so the outer catch can disconnect a connection opened
            // before an error.
            HttpURLConnection http = null;
            try {
                // 检查条件
                if (!mIsRunning || mTask == null || !mTask.isValid() 
                        || (mTask.getGameID() != Task.SPECIAL_TASK_UPDATE
                            && mTask.getGameID() != Task.SPECIAL_TASK_SO)) {
                    // If the flag was cleared before start, the worker returns silently. Otherwise
                    // an invalid task gets ADD_FAILED with Result.INVALID_TASK.
                    LOG.d("HTTPDL - Invalid Task : Cannot Start Task");
                    if(mIsRunning) {
                        if(mNotifyHandler != null) {
                            mNotifyHandler.obtainMessage (
                                What.ENGINE_EXTERNAL_TASK_ADD_FAILED,
                                    mTask.getGameID(),
                                    Result.INVALID_TASK).sendToTarget();
                        }
                    }
                    return;
                }

                // 添加TaskID到回调列表
                mNotifyTaskIDs.add(mTask.getID());

                // 获取文件大小
                LOG.d("HTTPDL - start : " + mTask.getUrl());
                URL url = new URL (mTask.getUrl ());
                // A separate request supplies the length. A result of 0 or below skips the
                // download and ends in ADD_FAILED with Result.INVALID_TASK.
                int fileSize = this.getFileSize(url);
                LOG.d("HTTPDL - Get File Size : " + fileSize);
                if (fileSize > 0) {
                    // 检查任务大小 & 重置多余下载
                    if(fileSize != mTask.getFileSize()){
                        // A size change on the server discards stored progress. Example: stored
                        // 10,000,000 but the server reports 12,000,000, so the download restarts
                        // at byte 0.
                        mTask.setDownloadedSize (0);
                    }
                    mTask.setFileSize(fileSize);
                    mGameDBManager.updateTaskStatus(mTask);

                    // 创建下载线程中的数据并通知引擎
                    if(mNotifyHandler != null) {
                        // The added notice carries the task id, unlike the waiting notice, which
                        // carries the game id.
                        mNotifyHandler.obtainMessage (
                                What.ENGINE_EXTERNAL_TASK_ADDED,
                                mTask.getID(),
                                0).sendToTarget();
                    }
                    
                    // 检查目录
                    File tempDir = new File(mTask.getFilePath());
                    if (!tempDir.exists()) {
                        // Missing parent directories are created, so the file can be opened in a
                        // fresh save path.
                        tempDir.mkdirs();
                    }
                    File temp = new File(tempDir,mTask.getFileName());

                    // 增加本地下载文件流
                    mLocal = new RandomAccessFile(temp, "rw");
                    // Pre-sizes the file to its full length, so its length on disk says nothing
                    // about progress.
                    mLocal.setLength (fileSize);

                    // 此方式下载已下载文件大小可能不准，所以采用存储的DownloadedSize
                    long downloadedSize = mTask.getDownloadedSize();
                    LOG.d("HTTPDL - " + temp.getName() + " downloaded : " + downloadedSize);
                    // Resume example: 3,000,000 of 10,000,000 bytes saved, so writing starts at
                    // offset 3,000,000 and the Range header asks for bytes=3000000- .
                    if (downloadedSize > 0 && downloadedSize < fileSize) {
                        mLocal.seek (downloadedSize);
                    }
                    else if(downloadedSize == fileSize) {
                        // 文件已完整时校验CID
                        if(checkCID(temp)) {
                            mTask.setStatus(Task.STATUS_SUCCESS);
                            mTask.setDownloadedSize(downloadedSize);
                            mTask.setDownloadSpeed (0);
                            mTask.setFileSize(fileSize);
                            mGameDBManager.updateTaskStatus(mTask);
                            // The file is closed and the listeners are told, as on any finish.
                            mLocal.close();
                            if(mNotifyHandler != null) {
                                mNotifyHandler.obtainMessage (What.ENGINE_EXTERNAL_TASK_STATUS_CHANGED, mNotifyTaskIDs).sendToTarget();
                            }
                            return;
                        }
                        else {
                            // 重置下载文件
                            downloadedSize = 0;
                            // A full-size file that fails the CID check is rewritten from offset
                            // 0.
                            mLocal.seek (downloadedSize);
                        }
                    }
                    
                    // 存储信息中覆盖掉从前的初始值
                    mTask.setFileSize(fileSize);
                    mTask.setDownloadedSize (downloadedSize);
                    
                    // 开启状态
                    mTask.setStatus (Task.STATUS_RUNNING);
                    // Marked running and saved before the connection opens, so listeners see the
                    // task start even if the request then fails.
                    mGameDBManager.updateTaskStatus(mTask);
                    // 通知
                    if(mNotifyHandler != null) {
                        mNotifyHandler.obtainMessage (
                                What.ENGINE_EXTERNAL_TASK_STATUS_CHANGED,
                                mNotifyTaskIDs).sendToTarget();
                    }

                    // 启动Http连接
                    http = (HttpURLConnection)url.openConnection();
                    http.setConnectTimeout(HTTPDL_CONNECT_TIMEOUT);
                    http.setReadTimeout(HTTPDL_READ_TIMEOUT);
                    // An open-ended byte range from the current offset. A full download uses
                    // bytes=0- .
                    http.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
                    
                    // 开始逐块下载
                    if(http.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        // Only a 206 Partial Content reply is read. Any other code, such as a
                        // plain 200, skips the read loop.
                        InputStream inStream = http.getInputStream();
                        InputStream bis = new BufferedInputStream(inStream);
                        
                        byte[] buff = new byte[HTTPDL_BYTES_BUFFER_SIZE];
                        int readed = 0;
                        long lastMessage = 0;
                        try {
                            while(true) {
                                // Checked once per pass, so a pause takes effect after at most one
                                // buffer, or after a read timeout.
                                if(!mIsRunning) {
                                    break;
                                }

                                readed = bis.read(buff);
                                if(readed != -1) {
                                    mLocal.write (buff, 0, readed);
                                    // The running total counts only bytes actually written in this
                                    // session, on top of the saved offset.
                                    downloadedSize += readed;
                                }
                                else {
                                    //下载完成
                                    mIsRunning = false;
                                }

                                long currMessage = System.currentTimeMillis();
                                // On end of stream the progress is always saved, whatever the time
                                // since the last notice.
                                if(currMessage - lastMessage > HTTPDL_MESSAGE_LOOP_TIME || readed == -1) {
                                    LOG.d("HTTPDL - " + temp.getName() + " downloaded : " + downloadedSize);
                                    lastMessage = currMessage;
                                    // 存储一下下载的最终值
                                    mTask.setDownloadedSize(downloadedSize);
                                    
                                    // 线程停止 && 文件下载完毕
                                    if(readed == -1) {
                                          // The CID is checked only once the stream ends. A
                                          // mismatch fails the task with ERROR_CID_CHECK_FAIL
                                          // instead of success.
                                          if(checkCID(temp)) {
                                              mTask.setStatus(Task.STATUS_SUCCESS);
                                              LOG.d("HTTPDL - Download Success");
                                          }
                                          else {
                                              // CID校验失败显示异常
                                              mTask.setStatus (Task.STATUS_FAILED);
                                              mTask.setErrorCode (Task.ERROR_CID_CHECK_FAIL);
                                              LOG.d("HTTPDL - Download Fail (Check CID Fail)");
                                          }
                                    }

                                    // 更新DB & 通知
                                    mGameDBManager.updateTaskStatus(mTask);
                                    if(mNotifyHandler != null) {
                                        mNotifyHandler.obtainMessage (
                                                What.ENGINE_EXTERNAL_TASK_STATUS_CHANGED,
                                                mNotifyTaskIDs).sendToTarget();
                                    }
                                }
                            }
                        } catch(Exception e) {
                            // Any error in the loop marks the task FAILED with ERROR_IO_EXCEPTION.
                            // The save happens below, only when the download is short.
                            LOG.d("HTTPDL - Catch Error : " + e.toString());
                            mTask.setStatus (Task.STATUS_FAILED);
                            mTask.setErrorCode (Task.ERROR_IO_EXCEPTION);
                        }
                        finally {
                            // The finally block always releases the file, the stream and the
                            // connection before the status is settled.
                            mLocal.close();
                            bis.close();
                            http.disconnect();
                        }
                        
                        // 暂停
                        if(downloadedSize < fileSize) {
                            // A short download that did not fail counts as paused. Example:
                            // stopped at 4,000,000 of 10,000,000 bytes, so it is saved PAUSED at
                            // 4,000,000 for addHttpTask to resume.
                            if(mTask.getStatus() != Task.STATUS_FAILED) {
                                mTask.setStatus (Task.STATUS_PAUSED);
                            }
                            mTask.setDownloadedSize(downloadedSize);

                            LOG.d("HTTPDL - pause : " + fileSize + "( " + downloadedSize + " )");
                            mGameDBManager.updateTaskStatus(mTask);
                            if(mNotifyHandler != null) {
                                mNotifyHandler.obtainMessage (
                                        What.ENGINE_EXTERNAL_TASK_STATUS_CHANGED,
                                        mNotifyTaskIDs).sendToTarget();
                            }
                        }
                        // Leaves the worker. The outer finally still removes the map entry.
                        return; // new Thread -> Finish
                    }
                    else {
                        // A non-206 reply fails the task with ERROR_HTTP_URL_NORESPONSE only if
                        // the download was not already complete.
                        if(downloadedSize < fileSize) {
                            // 增加异常TASK状况
                            mTask.setStatus (Task.STATUS_FAILED);
                            mTask.setErrorCode (Task.ERROR_HTTP_URL_NORESPONSE);
                            mTask.setDownloadedSize(downloadedSize);

                            LOG.d("HTTPDL - pause(!206) : " + fileSize + "( " + downloadedSize + " )");
                            mGameDBManager.updateTaskStatus(mTask);
                            if(mNotifyHandler != null) {
                                mNotifyHandler.obtainMessage (
                                        What.ENGINE_EXTERNAL_TASK_STATUS_CHANGED,
                                        mNotifyTaskIDs).sendToTarget();
                            }
                        }
                    }
                    
                    mLocal.close();
                    http.disconnect();
                    return; // new Thread -> Finish
                }

                // Reached only when the size lookup gave 0 or less.
                LOG.d("HTTPDL - Invalid Task : Cannot get file size");
                if(mNotifyHandler != null) {
                    mNotifyHandler.obtainMessage (
                            What.ENGINE_EXTERNAL_TASK_ADD_FAILED, 
                            mTask.getGameID(),
                            Result.INVALID_TASK).sendToTarget();
                }
            }
            catch (Exception e) {
                // Errors outside the read loop, such as a bad URL, a file error or a failed
                // connection, end up here.
                LOG.d("HTTPDL - DownloadThread error : " + e.getMessage());
                // The file and connection are released, and the task fails as on a read error.
                FileSystemUtils.close(mLocal);
                if (http != null) {
                    http.disconnect();
                }
                mTask.setStatus (Task.STATUS_FAILED);
                mTask.setErrorCode (Task.ERROR_IO_EXCEPTION);
                mGameDBManager.updateTaskStatus(mTask);
                if(mNotifyHandler != null) {
                    mNotifyHandler.obtainMessage (What.ENGINE_EXTERNAL_TASK_STATUS_CHANGED, mNotifyTaskIDs).sendToTarget();
                }
            }
            finally {
                // Runs on every exit, so the URL is free for addHttpTask again once this worker
                // ends.
                removeHttpTaskMap(mTask);
            }
        }
        
        public void setRunning(boolean pbRunning) {
            LOG.d("HTTPDL - Set Task Stop(Pause)");
            // Only pauseHttpTask and deleteHttpTask call this, always with false. run() reads the
            // flag before starting and once per loop pass.
            mIsRunning = pbRunning;
        }
        
        /**
         * With no expected CID every file passes. When one is given, a hash error leaves the
         * computed value empty, which fails the check. The comparison ignores letter case.
         */
        private boolean checkCID(File pTempFile) {
            boolean ret = true;
            if (!TextUtils.isEmpty(mCIDCheck)) {
                String toCompairCID = "";
                try {
                    toCompairCID = CIDUtils.getCidHex(pTempFile);
                }
                catch (Exception e) {
                    LOG.d("HTTPDL - Get CID Error : " + e.getMessage());
                }
                ret = !TextUtils.isEmpty(toCompairCID) 
                        && toCompairCID.equalsIgnoreCase(mCIDCheck);
            }
            return ret;
        }
        
        /**
         * Opens a separate connection only to read Content-Length. That value is -1 when the
         * length is unknown or above Integer.MAX_VALUE, and -1 is also returned on any error.
         */
        private int getFileSize(URL url) {
            int ret = -1;
            
            try {
                HttpURLConnection http = (HttpURLConnection)url.openConnection();
                ret = http.getContentLength();
                http.disconnect();
            }
                catch(Exception e) {
                LOG.d("HTTPDL - getFileSize.error : " + e.getMessage());
            }

            return ret;
        }
    }
    
    // 创建HTTPDL下载线程
    private class HttpDLThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread (Runnable pRunnable) {
            // Names each HTTP worker thread so downloads can be found in thread dumps.
            return new Thread (pRunnable, "HTTPDL-Thread");
        }
    }
    /************ HttpDL DownLoad Thread End ************/
    
    static {
        // Loads the native library when the class is first initialized, before any native method
        // here can be called.
        System.loadLibrary("deg");
    }
}
