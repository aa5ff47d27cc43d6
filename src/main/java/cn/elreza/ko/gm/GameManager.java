/*
 * A process-wide singleton that keeps the local game database, a bound DownloadService, storage
 * and engine broadcasts, and server metadata lookups working together. init must run first: it
 * stores the engine system path, prepares the database manager, starts and binds the service,
 * registers both receivers and loads the extension-to-type map; uninit undoes these steps. Until
 * the service connects, download calls are dropped, but listener registrations are queued and
 * replayed on connection. Local files are classified by extension, zip contents or native ROM
 * checks and inserted as placeholder rows, which server records found by CID or package name later
 * replace. Storage eject recycles rows whose files are gone, and mount restores them.
 */
package cn.elreza.ko.gm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.IBinder;
import android.text.TextUtils;

import cn.elreza.ko.gm.constants.Key;
import cn.elreza.ko.gm.db.GameDBManager;
import cn.elreza.ko.gm.download.listener.IDownloadListener;
import cn.elreza.ko.gm.download.service.DownloadService;
import cn.elreza.ko.gm.download.vo.Task;
import cn.elreza.ko.gm.vo.Game;
import cn.elreza.ko.gm.vo.KOFile;
import cn.elreza.ko.gm.vo.LocalGameEntry;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.net.KORequest;
import cn.elreza.ko.net.KORequestWorker;
import cn.elreza.ko.net.Response;
import cn.elreza.ko.net.SimpleRequestCallback;
import cn.elreza.ko.util.ApkUtils;
import cn.elreza.ko.util.CIDUtils;
import cn.elreza.ko.util.FileSystemUtils;
import cn.elreza.ko.util.I18NUtils;
import cn.elreza.ko.util.NetworkUtils;
import cn.elreza.ko.util.SharedPreferenceUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameManager {

    private static final Logger LOG = Logger.getLogger(GameManager.class);
    private static final int START_RECYCEL_GAME = 0;
    /**
     * updateGameInfoFromServer refreshes at most once per this interval, measured against a
     * timestamp kept in shared preferences: 60 × 1000 = 60000 ms.
     */
    private static final long UPDATE_GAME_INFO_DELAY = 60 * 1000; //ms,1 minutes

    /**
     * Package names that addLocalGame(Context, ApplicationInfo) returns early on, so they never
     * get a game row.
     */
    private static final String[] FILTERED_APK_NAME =  {
        "cn.elreza.tv.gamebox"
    };


    /**
     * Guards only the lazy creation in getInstance; the instance methods use their own
     * synchronized modifiers.
     */
    private static final Object mLock = new Object();
    private static GameManager mManager;
    /**
     * Set in onServiceConnected and kept after a disconnect, so forwarding methods test
     * mIsServiceBound as well as null.
     */
    private DownloadService mDownloadService;
    private EngineBroadcastReceiver mEngineBroadcastReceiver;
    private StorageBroadcastReceiver mStorageBroadcastReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or uninit; every call forwarded to
     * the service is gated on it.
     */
    private boolean mIsServiceBound = false;
    /** Set when init binds until uninit unbinds, whether the service has connected or not. */
    private boolean mIsServiceBinding = false;
    /**
     * A single instance is reused so that unbindService in uninit receives the same connection
     * object that bindService got in init.
     */
    private DownloadConnection mDownloadConnection = new DownloadConnection();
    private GameDBManager mGameDBManager;

    /**
     * Handed to DownloadService.initEngine on connection and deleted by resetDownloadEnginePath;
     * empty until init runs.
     */
    private String mDEngineSystemPath;
    /**
     * Maps a lowercased extension to a Game.TYPE_* value; filled by init and read by createKOFile,
     * also for entries inside zip files.
     */
    private Map<String, Integer> mGameExtentionMap = new HashMap<String, Integer>();
    /**
     * Listeners registered before the service connects; onServiceConnected registers them with the
     * service and empties the list.
     */
    private List<IDownloadListener> mDownloadListeners = new ArrayList<IDownloadListener>();

    /**
     * Host, prefix and relative endpoints for every KORequest built here; setRequestGameInfoServer
     * replaces all of them except mApkGameInfoUrl.
     */
    private String mLocalGameInfoHost = "http://api.gameinfo.example";
    private String mLocalGameInfoPrefix = "tv";
    private String mLocalGameInfoRelativeUrl = "game_getgamecid.fcg";
    private String mGameInfoRelativeUrl = "game_single_game.fcg";
    private String mApkGameInfoUrl = "apk_getfromname.fcg";
    private String mLocalGameInfoPath;

    static {
        // The three isRom4* native methods need this library; a failure is only logged, and
        // calling a native method whose library never loaded throws UnsatisfiedLinkError at that
        // call.
        try {
            System.loadLibrary("commonutil");
        } catch (Exception | UnsatisfiedLinkError e) {
            LOG.w("loadLibrary(\"commonutil\").error " + e.toString());
        }
    }

    /**
     * Native checks on a zip's base name; createKOFile treats a result of 1 as a match and tries
     * isRom4All, then isRom4Fba, then isRom4Reload, taking the first that matches.
     */
    public static native int isRom4Fba(String romName);

    public static native int isRom4All(String romName);

    public static native int isRom4Reload(String romName);


    /**
     * The database manager is fetched here but only becomes usable after init passes it the
     * context and paths.
     */
    private GameManager() {
        mGameDBManager = GameDBManager.getInstance();
    }


    /**
     * Lazily creates the shared instance under mLock, so concurrent first calls still get one
     * object.
     */
    public static GameManager getInstance() {
        synchronized (mLock) {
            if (mManager == null) {
                mManager = new GameManager();
            }
        }
        return mManager;
    }

    public boolean isServiceBound() {
        return mIsServiceBound;
    }

    /**
     * Stores the engine path before binding because onServiceConnected hands it to initEngine.
     * Each receiver is registered only while its field is null, so a repeated call does not
     * register a second copy.
     */
    public void init(Context pContext, String pSystemPath, String pDBPath) {
        LOG.d("init()");
        mDEngineSystemPath = pSystemPath;
        mGameDBManager.init(pContext, pDBPath, pSystemPath);
        /* bound service */
        if (!mIsServiceBound) {
            LOG.d("init() try to bound Download Service");
            Intent service = new Intent(pContext, DownloadService.class);
            // Starting the service as well as binding it keeps it alive apart from the binding;
            // uninit stops it explicitly after unbinding.
            pContext.startService(service);
            pContext.bindService(service, mDownloadConnection, Context.BIND_AUTO_CREATE);
            // Set right after bindService so uninit unbinds even when onServiceConnected has not
            // fired yet.
            mIsServiceBinding = true;
        }
        /* register receiver */
        if (mStorageBroadcastReceiver == null) {
            LOG.d("init() register storage receiver");
            mStorageBroadcastReceiver = new StorageBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Media broadcasts carry the mount point as a file URI, and an IntentFilter with
            // actions but no data scheme would not match intents that have data.
            filter.addDataScheme("file");
            // Registered on the application context, which uninit also uses to unregister; both
            // sides must use the same context for unregisterReceiver to find it.
            pContext.getApplicationContext().registerReceiver(mStorageBroadcastReceiver, filter);
        }
        if (mEngineBroadcastReceiver == null) {
            LOG.d("init() register engine receiver");
            mEngineBroadcastReceiver = new EngineBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            // These action strings also serve as the permission that broadcastPauseEngine and
            // broadcastResumeEngine require of receivers.
            filter.addAction("cn.elreza.ko.permission.PAUSE_ENGINE");
            filter.addAction("cn.elreza.ko.permission.RESUME_ENGINE");
            pContext.getApplicationContext().registerReceiver(mEngineBroadcastReceiver, filter);
        }

        // Safe to repeat on each init: map puts overwrite existing keys, so no duplicates pile up.
        initGameExtentionMap(pContext);
    }

    /**
     * Does nothing before init or when the system directory is missing; otherwise deletes that
     * directory and then works on its parent directory.
     */
    public void resetDownloadEnginePath() {
        if (!TextUtils.isEmpty(mDEngineSystemPath)) {
            File sysDir = new File(mDEngineSystemPath);
            File koDir = sysDir.getParentFile();
            if (sysDir.exists()) {
                FileSystemUtils.deleteDirectory(sysDir);
                // For a system path /x/ko/system, the parent /x/ko is passed with ".td" and then
                // ".td.cfg" to the extension-based delete helper.
                FileSystemUtils.deleteDirectoryFilesByExtention(koDir, ".td");
                FileSystemUtils.deleteDirectoryFilesByExtention(koDir, ".td.cfg");
            }
        }
    }

    /**
     * Only requests built after this call use the new values; requests already sent are
     * unaffected.
     */
    public void setRequestGameInfoServer(String pHost,
                                         String pPrefix, String pLocalGameInfoUrl,
                                         String pGameInfoUrl) {
        mLocalGameInfoHost = pHost;
        mLocalGameInfoPrefix = pPrefix;
        mLocalGameInfoRelativeUrl = pLocalGameInfoUrl;
        mGameInfoRelativeUrl = pGameInfoUrl;
    }

    /**
     * Order matters: a later put overwrites an extension already mapped, so if two arrays share
     * one, the later type (PSP last) wins.
     */
    private void initGameExtentionMap(Context pContext) {
        putExtentions(pContext, R.array.sfc_extentions, Game.TYPE_SNES);
        putExtentions(pContext, R.array.fc_extentions, Game.TYPE_NES);
        putExtentions(pContext, R.array.gba_extentions, Game.TYPE_GBA);
        putExtentions(pContext, R.array.psp_extentions, Game.TYPE_PSP);
    }

    /**
     * Keys are lowercased with the default locale, the same conversion createKOFile applies before
     * lookup, so "SMC" and "smc" resolve alike. A missing resource is logged and skipped, leaving
     * the other types loaded.
     */
    private void putExtentions(Context pContext, int pArrayResid, int pGameType) {
        try {
            String[] extentions = pContext.getResources().getStringArray(pArrayResid);
            if (extentions != null && extentions.length > 0) {
                for (String extention : extentions) {
                    mGameExtentionMap.put(extention.toLowerCase(Locale.getDefault()), pGameType);
                }
            }
        } catch (Resources.NotFoundException e) {
            LOG.w("putExtentions.error " + e.toString());
        }
    }


    /**
     * Mirrors init: unbinds and stops the service, then unregisters both receivers. Each step runs
     * only if its counterpart in init took place, the binding whether it has connected or not.
     */
    public void uninit(Context pContext) {
        if (mIsServiceBinding) {
            mIsServiceBinding = false;
            // The bound flag is cleared before unbinding so calls arriving during teardown are
            // dropped, while mDownloadService keeps its reference.
            mIsServiceBound = false;
            Intent service = new Intent(pContext, DownloadService.class);
            pContext.unbindService(mDownloadConnection);
            pContext.stopService(service);
        }
        if (mStorageBroadcastReceiver != null) {
            pContext.getApplicationContext().unregisterReceiver(mStorageBroadcastReceiver);
            // Nulling the field lets a later init register a fresh receiver.
            mStorageBroadcastReceiver = null;
        }
        if (mEngineBroadcastReceiver != null) {
            pContext.getApplicationContext().unregisterReceiver(mEngineBroadcastReceiver);
            mEngineBroadcastReceiver = null;
        }
    }

    /**
     * Before the service connects, the listener is queued once, with duplicates ignored; after
     * connection it goes straight to the service.
     */
    public void registerDownloadListener(IDownloadListener pListener) {
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.registerDownloadListener(pListener);
        } else if (!mDownloadListeners.contains(pListener)) {
            LOG.d("Register DownloadListener (Queue) " + pListener);
            mDownloadListeners.add(pListener);
        }
    }

    /**
     * While unbound this only removes the listener from the pending queue; the service is not
     * contacted.
     */
    public void unregisterDownloadListener(IDownloadListener pListener) {
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.unregisterDownloadListener(pListener);
        } else {
            mDownloadListeners.remove(pListener);
        }
    }


    /**
     * Like the other task methods, the request is silently dropped if the service is not bound or
     * the argument is null.
     */
    public synchronized void addGameTask(Game pGame) {
        if (mIsServiceBound && mDownloadService != null && pGame != null) {
            LOG.d("addGameTask " + pGame.getName());
            if (pGame != null) {
                mDownloadService.addGameTask(pGame);
            }
        }
    }

    public synchronized void addTask(Task pTask) {
        if (mIsServiceBound && mDownloadService != null && pTask != null) {
            LOG.d("addTask " + pTask.getUrl());
            mDownloadService.addTask(pTask);
        }
    }

    /**
     * http下载相关
     *
     * @param pTask
     */
    public synchronized void addHttpTask(Task pTask, String pCidCheckCode) {
        // The check code is passed to the service unchanged, with no checks of its own here.
        if (mIsServiceBound && mDownloadService != null && pTask != null) {
            LOG.d("addHttpTask " + pTask.getUrl());
            mDownloadService.addHttpTask(pTask, pCidCheckCode);
        }
    }

    /**
     * Called by EngineBroadcastReceiver as well as directly; nothing happens before the service
     * connects.
     */
    public void pauseEngine() {
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.pauseEngine();
        }
    }

    public void resumeEngine() {
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.resumeEngine();
        }
    }

    public void pauseTask(Task pTask) {
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.pauseTask(pTask);
        }
    }

    public void pauseHttpTask(Task pTask) {
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.pauseHttpTask(pTask);
        }
    }

    public void resumeTask(Task pTask) {
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.resumeTask(pTask);
        }
    }


    public void deleteTask(Task pTask) {
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.deleteTask(pTask);
        }
    }


    public void deleteHttpTask(Task pTask) {
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.deleteHttpTask(pTask);
        }
    }


    /**
     * Removal is delegated to the service, so while unbound the call only logs; recycleGames
     * depends on this for APK and in-progress games.
     */
    public void deleteGame(Game pGame) {
        LOG.d("deleteGame " + (pGame == null ? "null" : pGame.getName()));
        if (mIsServiceBound && mDownloadService != null) {
            mDownloadService.deleteGame(pGame);
        }
    }


    /**
     * 删除apk游戏
     */
    public void deleteApkGame(String pPackageName) {
        LOG.d("deleteApkGame " + (pPackageName == null ? "null" : pPackageName));
        if (!TextUtils.isEmpty(pPackageName)) {
            mGameDBManager.deleteApkGame(pPackageName);
        }
    }

    /**
     * Only positive IDs whose game is DOWNLOADED or ZIPING and has a task are handed over; a game
     * stuck in ZIPING can therefore be restarted.
     */
    public void unzipGame(int pGameID) {
        if (mIsServiceBound && mDownloadService != null && pGameID > 0) {
            Game game = getGame(pGameID);
            if (game != null && (game.getStatus() == Game.STATUS_DOWNLOADED
                    || game.getStatus() == Game.STATUS_ZIPING) && game.getTask() != null) {
                mDownloadService.unzipGame(game.getTask());
            }
        }
    }

    /**
     * Passing true selects active rows only; getGameByFile shows that false selects recycled rows.
     */
    public Game getGame(int pGameID) {
        return mGameDBManager != null ? mGameDBManager.queryGame(pGameID, true) : null;
    }

    /**
     * Looks up the active row first, then a recycled one, which is flagged with setRecycled so
     * callers such as addLocalGame can tell the two apart.
     */
    public Game getGameByFile(KOFile pFile) {
        Game game = null;
        if (mGameDBManager != null) {
            game = mGameDBManager.queryGameByFile(pFile, true);
            if (game == null) {
                game = mGameDBManager.queryGameByFile(pFile, false);
                if (game != null) {
                    game.setRecycled(true);
                }
            }
        }
        return game;
    }

    /**
     * 强应用
     */
    public Game getGameByPackageName(String pPackageName) {
        Game game = null;
        if (mGameDBManager != null) {
            game = mGameDBManager.queryGameByPackageName(pPackageName, true);
            if (game == null) {
                game = mGameDBManager.queryGameByPackageName(pPackageName, false);
                if (game != null) {
                    game.setRecycled(true);
                }
            }
        }
        return game;
    }

    /**
     * Only active rows; an empty list, never null, when the database manager is absent.
     */
    public List<Game> getGameList() {
        return mGameDBManager != null ? mGameDBManager.queryGameList(true, null) : new ArrayList<Game>();
    }


    public List<Game> getGameListByStatus(Integer[] pStatus) {
        return getGameListByStatus(pStatus, 0);
    }


    public List<Game> getGameListByStatus(Integer[] pStatus, int pLimit) {
        return mGameDBManager != null ? mGameDBManager.queryGameList(true, pStatus) : new ArrayList<Game>();
    }

    public void updateGameStatus(int pGameID, int pStatus) {
        if (mGameDBManager != null) {
            mGameDBManager.updateGameStatus(pGameID, pStatus);
        }
    }

    public void updateGameStatus(String pPackageName, int pStatus) {
        if (mGameDBManager != null) {
            mGameDBManager.updateGameStatus(pPackageName, pStatus);
        }
    }


    public void updateGameFileInfo(int pGameID, String pFilePath, String pFileName, long pFileSize) {
        if (mGameDBManager != null) {
            mGameDBManager.updateGameFileInfo(pGameID, pFilePath, pFileName, pFileSize);
        }
    }

    public void updateGameInfo(Game pGame) {
        if (mGameDBManager != null) {
            mGameDBManager.updateGameInfo(pGame);
        }
    }

    public void updateGameLastPlayTime(int pGameID, long pLastPlayTime) {
        if (mGameDBManager != null) {
            mGameDBManager.updateGameLastPlayTime(pGameID, pLastPlayTime);
        }
    }

    public Task getTaskByGameID(int pGameID) {
        return mGameDBManager != null ? mGameDBManager.queryTaskByGameID(pGameID) : null;
    }

    public Task getTaskByID(int pTaskID) {
        return mGameDBManager != null ? mGameDBManager.queryTaskByID(pTaskID) : null;
    }


    /**
     * Runs when storage is ejected or removed, on the storage receiver's worker thread; being
     * synchronized, it never overlaps restoreGames or the addLocalGame methods. Only active rows
     * in the six listed statuses are examined.
     */
    public synchronized void recycleGames(Context pContext) {
        if (mGameDBManager != null) {
            List<Game> localGames = getGameListByStatus(new Integer[]{
                    Game.STATUS_LOCAL, Game.STATUS_INSTALLED, Game.STATUS_DOWNLOADED,
                    Game.STATUS_DOWNLOADING, Game.STATUS_WAITING, Game.STATUS_ZIPING});
            if (localGames != null && localGames.size() > 0) {
                for (Game game : localGames) {
                    Task task = game.getTask();
                    // 虚拟应用
                    if (game.getType() == Game.TYPE_APK) {
                        if (!ApkUtils.isInstalled(pContext, game.getPackageName())) {
                            if (game.getStatus() == Game.STATUS_INSTALLED || game.getStatus() == Game.STATUS_LOCAL) {
                                deleteGame(game);
                            }
                        }
                    } else {
                        // The game's directory is checked rather than the file itself;
                        // restoreGames checks directory plus file name.
                        File path = new File(game.getFilePath());
                        // 外置存储被弹出，需要回收
                        if (!path.exists()) {
                            // Games at status 0 or 1 are deleted outright, with their download
                            // task. Others are kept as recycled rows so restoreGames can bring them
                            // back; deleting their task would delete the game too.
                            if (game.getStatus() == Game.STATUS_DOWNLOADING || game.getStatus() == Game.STATUS_WAITING) {
                                if (task != null && task.getID() > 0) {
                                    deleteTask(task);
                                }
                                deleteGame(game);
                            } else {
                                // A game interrupted while unzipping is stored back as DOWNLOADED,
                                // so after restore unzipGame accepts it again and the zip is
                                // reprocessed from the start.
                                if (game.getStatus() == Game.STATUS_ZIPING) {
                                    mGameDBManager.updateGameStatus(game.getID(), Game.STATUS_DOWNLOADED);
                                }
                                mGameDBManager.recycleGame(game.getID());
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Restores each recycled row whose file exists and is readable again; the rest stay recycled
     * until a later mount.
     */
    private synchronized void restoreGames() {
        if (mGameDBManager != null) {
            List<Game> recycledGames = mGameDBManager.queryGameList(false, null);
            if (recycledGames != null && recycledGames.size() > 0) {
                for (Game game : recycledGames) {
                    File file = new File(game.getFilePath(), game.getFileName());
                    if (file.exists() && file.canRead()) {
                        mGameDBManager.restoreGame(game.getID());
                    }
                }
            }
        }
    }

    /**
     * Not recursive: only direct children are passed to createKOFile, which keeps non-empty,
     * non-hidden directories and recognised game files. The elapsed time is logged in seconds with
     * three decimals, e.g. 1234 ms logs "1.234".
     */
    public List<KOFile> scanLocalFiles(String pPath) {
        long start = System.currentTimeMillis();
        List<KOFile> result = new ArrayList<KOFile>();
        if (!TextUtils.isEmpty(pPath)) {
            File dir = new File(pPath);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        KOFile koFile = createKOFile(file);
                        if (koFile != null) {
                            result.add(koFile);
                        }
                    }
                }
            }
        }
        long end = System.currentTimeMillis();
        LOG.d("scanLocalFiles(" + pPath + ") cost " + String.format("%.3f", (end - start) / 1000f));
        return result;
    }

    /**
     * An empty or null path gives null without touching the file system.
     */
    public KOFile createKOFile(String pFilePath) {
        return !TextUtils.isEmpty(pFilePath) ? createKOFile(new File(pFilePath)) : null;
    }


    /**
     * Returns null for missing or unreadable paths, hidden or empty directories, and files whose
     * game type can't be determined; directories come back with isFile false and no game type.
     */
    public KOFile createKOFile(File pFile) {
        if (pFile != null && pFile.exists() && pFile.canRead()) {
            KOFile file = new KOFile();
            // 如果是目录
            if (pFile.isDirectory()) {
                if (!pFile.getName().startsWith(".")
                        && pFile.list() != null && pFile.list().length > 0) {
                    file.setFullPath(pFile.getPath());
                    file.setName(pFile.getName());
                    file.setPath(pFile.getParent());
                    file.setSize(pFile.length());
                    file.setIsFile(false);
                    return file;
                }
            } else {
                file.setIsFile(true);
                String extention, extentionLowCase;
                // -1 means unrecognised; only a different value makes the file a game entry.
                int gameType = -1;
                // 通过后缀判断游戏类型
                extention = FileSystemUtils.getExtensionWithoutDot(pFile.getPath());
                // For "Mario.SFC" the extension is "SFC", lowercased to "sfc" for the map lookup,
                // while the original "SFC" is what gets stored later.
                extentionLowCase = extention.toLowerCase(Locale.getDefault());
                if (mGameExtentionMap.containsKey(extentionLowCase)) {
                    gameType = mGameExtentionMap.get(extentionLowCase);
                } else {
                    // The base name is used for the native ROM checks: "kof98.zip" becomes
                    // "kof98".
                    String name = pFile.getName().replace("." + extention, "");
                    // 跳过 neogeo 与 pgm 文件
                    if (!"neogeo".equals(name) && !"pgm".equals(name)) {
                        // 判断整合包
                        if ("zip".equalsIgnoreCase(extention) && isRom4All(name) == 1) {
                            gameType = Game.TYPE_MAME4ALL;
                        } else if ("zip".equalsIgnoreCase(extention) && isRom4Fba(name) == 1) {
                            gameType = Game.TYPE_FBA;
                        } else if ("zip".equalsIgnoreCase(extention) && isRom4Reload(name) == 1) {
                            gameType = Game.TYPE_MAME4DROID;
                        } else if ("zip".equalsIgnoreCase(extention)) {
                            // 按压缩包内第一个文件的后缀判断
                            FileInputStream fin = null;
                            ZipInputStream zis = null;
                            try {
                                fin = new FileInputStream(pFile);
                                zis = new ZipInputStream(fin);
                                ZipEntry entry;
                                while ((entry = zis.getNextEntry()) != null) {
                                    if (entry.isDirectory()) {
                                        continue;
                                    }
                                    String zipExtention = FileSystemUtils.getExtensionWithoutDot(entry.getName())
                                            .toLowerCase(Locale.getDefault());
                                    if (mGameExtentionMap.containsKey(zipExtention)) {
                                        gameType = mGameExtentionMap.get(zipExtention);
                                    }
                                    // Only that first file is considered; if its extension is
                                    // unmapped the type stays -1 even when later entries would
                                    // match.
                                    break;
                                }
                            } catch (Exception e) {
                                // A corrupt or unreadable zip is only logged and the file counts
                                // as unrecognised.
                                LOG.w("createKOFile.error " + e.toString());
                            } finally {
                                FileSystemUtils.close(fin);
                                FileSystemUtils.close(zis);
                            }
                        }
                    }
                }
                // 如果识别出游戏类型
                if (gameType != -1) {
                    // The extension keeps its original case; addLocalGame compares it with "zip"
                    // ignoring case.
                    file.setExtention(extention);
                    file.setFullPath(pFile.getPath());
                    file.setGameType(gameType);
                    file.setName(pFile.getName());
                    file.setPath(pFile.getParent());
                    file.setSize(pFile.length());
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * 添加VS应用，实质是增加强应用
     *
     * @param pContext
     * @param pApp: ApplicationInfo
     */
    public synchronized void addLocalGame(Context pContext, ApplicationInfo pApp) {
        LOG.d("addLocalGame() start");
        for (int i = 0; i < FILTERED_APK_NAME.length; i++) {
            if (pApp.packageName.equals(FILTERED_APK_NAME[i])) {
                return;
            }
        }
        if (pApp != null) {
            Game dbGame = getGameByPackageName(pApp.packageName);
            if (dbGame != null) {
                // 原狀態非表示過
                if (dbGame.getStatus() != Game.STATUS_LOCAL && dbGame.getStatus() != Game.STATUS_INSTALLED) {
                    // 本身表示過則狀態不變
                    updateGameStatus(dbGame.getID(), Game.STATUS_INSTALLED);
                }
            } else {
                // 從服務器獲取遊戲信息
                KORequest request = new KORequest(mLocalGameInfoHost, mLocalGameInfoPrefix, mApkGameInfoUrl);
                // The package name travels in the "file" parameter for this endpoint; "stype"
                // carries the system type used by every request here.
                request.put("file", pApp.packageName);
                request.put("stype", String.valueOf(I18NUtils.getKoSystemType(pContext)));
                KORequestWorker<LocalGameEntry> worker = new KORequestWorker<LocalGameEntry>();
                worker.doRequest(pContext, request, LocalGameEntry.class, new SimpleRequestCallback<LocalGameEntry>() {
                    @Override
                    public void onResponseSucceed(Response<LocalGameEntry> result) {
                        // Only a response carrying an entry with a positive ID creates a row; a
                        // failure is only logged, so the app gets no row until a later call
                        // succeeds.
                        if (result.data != null && result.data.getID() > 0) {
                            Game game = result.data.getGame();
                            game.setStatus(Game.STATUS_LOCAL);
                            mGameDBManager.insertGame(game);
                            LOG.d("Query local game info success! ");
                        }
                    }

                    @Override
                    public void onResponseFailure(Response<LocalGameEntry> pResult) {
                        super.onResponseFailure(pResult);
                        LOG.d("onResponseFailure pResult:" + pResult.status);
                    }
                });
            }
        }
    }

    /**
     * An active row for the file makes this a no-op, while a recycled row and its task are deleted
     * so the file is re-added fresh. A placeholder row is inserted first and then replaced by
     * sidecar JSON data, a server lookup, or both.
     */
    public synchronized void addLocalGame(Context pContext, KOFile pFile) {
        LOG.d("addLocalGame() start");
        if (pFile != null && pFile.isFile()) {
            String fullPath = pFile.getFullPath();
            File file = new File(fullPath);
            Game dbGame = getGameByFile(pFile);
            // The row lookup runs first, but nothing happens unless the file is still on disk.
            if (file.exists()) {
                // dbGame如果存在，回收再添加
                if (dbGame != null) {
                    if (dbGame.isRecycled()) {
                        mGameDBManager.deleteGame(dbGame.getID());
                        if (dbGame.getTask() != null) {
                            deleteTask(dbGame.getTask());
                        }
                    } else {
                        return;
                    }
                }
                // 正在解压的文件不处理
                if (mGameDBManager.isUnzippingFile(pFile)) {
                    // Skips files the database reports as being unzipped, so an archive being
                    // extracted is not added as a game.
                    return;
                }
                // Local IDs come from the database manager; updateGameInfoFromServer skips IDs at
                // or above LOCAL_GAMEID_BASE, so placeholders never get refreshed.
                int localGameID = mGameDBManager.generateLocalGameID();
                Game game = new Game();
                boolean isPSP = pFile.getGameType() == Game.TYPE_PSP;
                boolean isZip = "zip".equalsIgnoreCase(pFile.getExtention());
                game.setID(localGameID);
                game.setType(pFile.getGameType());
                // A PSP zip starts as DOWNLOADED with a finished task so unzipGame can install it;
                // every other file is LOCAL and playable as is.
                game.setStatus(isPSP && isZip ? Game.STATUS_DOWNLOADED : Game.STATUS_LOCAL);
                game.setName(pFile.getName());
                game.setNameEn(pFile.getName());
                game.setFileName(pFile.getName());
                game.setFilePath(pFile.getPath());
                game.setFileSize(pFile.getSize());
                mGameDBManager.insertGame(game);
                // psp添加任务，用来安装
                if (isPSP && isZip) {
                    Task task = new Task();
                    task.setStatus(Task.STATUS_SUCCESS);
                    task.setFileName(pFile.getName());
                    task.setFileSize(pFile.getSize());
                    // The empty URL marks the file as local; the server lookup may later replace
                    // this task with one carrying the server's file URL.
                    task.setUrl("");
                    task.setFilePath(pFile.getPath());
                    task.setGameID(localGameID);
                    mGameDBManager.insertTask(task);
                }
                String fileName = pFile.getName();
                // Looks for a sidecar beside the ROM: "Tekken.zip" in /roms gives
                // /roms/Tekken.json.
                String jsonName = fileName.substring(0, fileName.lastIndexOf(".")) + ".json";
                String jsonFilePath = pFile.getPath() + File.separator + jsonName;
                File jsonFile = new File(jsonFilePath);
                LOG.d("game config - > " + jsonFile.getAbsolutePath());
                if (jsonFile.exists()) {
                    String json = FileSystemUtils.readFile(jsonFile);
                    LOG.d("mJsonFile.exists()   => " + json);
                    try {
                        Gson gson = new Gson();
                        Game entry = gson.fromJson(json, Game.class);
                        // An empty sidecar gives no entry: the placeholder stays and is looked up
                        // as without one.
                        if (entry == null) {
                            updateLocalGameInfo(pContext, file, pFile.getGameType(), localGameID);
                            return;
                        }
                        // The placeholder is dropped because the sidecar entry carries its own ID
                        // and metadata; only the status and file fields are taken from the local
                        // file.
                        mGameDBManager.deleteGame(localGameID);
                        entry.setStatus(Game.STATUS_LOCAL);
                        entry.setFileName(pFile.getName());
                        // The stored path is the directory string with any occurrence of the file
                        // name removed.
                        String path = pFile.getPath().replace(pFile.getName(), "");
                        entry.setFilePath(path);
                        entry.setFileSize(file.length());
                        mGameDBManager.insertGame(entry);
                        // With a sidecar file, the server lookup is optional and runs only on a
                        // good network. Without one it always runs. The server entry replaces the
                        // sidecar's row, the placeholder being gone.
                        if (NetworkUtils.isNetworkGood(pContext)) {
                            updateLocalGameInfo(pContext, file, pFile.getGameType(), entry.getID());
                        }
                    } catch (Exception e) {
                        // If Gson throws on malformed JSON, the exception comes before deleteGame,
                        // so the placeholder row stays and no server lookup is made.
                        LOG.w(String.valueOf(e.getMessage()));
                    }
                } else {
                    updateLocalGameInfo(pContext, file, pFile.getGameType(), localGameID);
                }
            }
        }
    }

    /**
     * 后台获取游戏基本信息
     */
    public void updateLocalGameInfo(Context pContext, String pPackageName, int pGameType, final int pLocalGameID) {
        KORequest request = new KORequest(mLocalGameInfoHost, mLocalGameInfoPrefix, mLocalGameInfoRelativeUrl);
        request.put("packagename", pPackageName);
        request.put("stype", String.valueOf(I18NUtils.getKoSystemType(pContext)));
        KORequestWorker<LocalGameEntry> worker = new KORequestWorker<LocalGameEntry>();
        worker.doRequest(pContext, request, LocalGameEntry.class, new SimpleRequestCallback<LocalGameEntry>() {
            @Override
            public void onResponseSucceed(Response<LocalGameEntry> result) {
                if (result.data != null && result.data.getID() > 0) {
                    Game game = result.data.getGame();
                    mGameDBManager.deleteGame(pLocalGameID);
                    game.setStatus(Game.STATUS_LOCAL);
                    mGameDBManager.insertGame(game);
                    LOG.d("Query local game info success! ");
                }
            }
        });
    }

    /**
     * 后台获取游戏基本信息
     */
    public void updateLocalGameInfo(Context pContext, final File pFile, final int pGameType, final int pLocalGameID) {
        // With no CID, no request is sent and the placeholder row stays as it is.
        String cid = CIDUtils.getCidHex(pFile);
        LOG.d(pFile.getName() + ".cid " + cid);
        if (!TextUtils.isEmpty(cid)) {
            KORequest request = new KORequest(mLocalGameInfoHost, mLocalGameInfoPrefix, mLocalGameInfoRelativeUrl);
            request.put("cid", cid);
            request.put("stype", String.valueOf(I18NUtils.getKoSystemType(pContext)));
            KORequestWorker<LocalGameEntry> worker = new KORequestWorker<LocalGameEntry>();
            worker.doRequest(pContext, request, LocalGameEntry.class, new SimpleRequestCallback<LocalGameEntry>() {
                @Override
                public void onResponseSucceed(Response<LocalGameEntry> result) {
                    // Runs asynchronously after addLocalGame has returned, so the placeholder or
                    // sidecar row already exists when it is replaced here.
                    if (result.data != null && result.data.getID() > 0) {
                        Game entry = result.data.getGame();
                        mGameDBManager.deleteGame(pLocalGameID);
                        boolean isPSP = pGameType == Game.TYPE_PSP;
                        // Zip-ness is recomputed from the file name because this callback only has
                        // the File and the type.
                        boolean isZip = "zip".equalsIgnoreCase(FileSystemUtils.getExtensionWithoutDot(pFile.getName()));
                        if (isPSP)
                            mGameDBManager.deleteTaskByGameID(pLocalGameID);
                        // A PSP "game.zip" becomes DOWNLOADED with a finished task, while a PSP
                        // "game.iso" or any non-PSP file becomes LOCAL with no task.
                        entry.setStatus(isPSP && isZip ? Game.STATUS_DOWNLOADED : Game.STATUS_LOCAL);
                        entry.setFileName(pFile.getName());
                        String path = pFile.getPath().replace(pFile.getName(), "");
                        entry.setFilePath(path);
                        entry.setFileSize(pFile.length());
                        mGameDBManager.insertGame(entry);
                        // psp添加任务，用来安装
                        if (isPSP && isZip) {
                            Task task = new Task();
                            task.setStatus(Task.STATUS_SUCCESS);
                            task.setFileName(pFile.getName());
                            task.setFileSize(pFile.length());
                            // Downloaded size equals file size, so the task reads as complete for
                            // the unzip step.
                            task.setDownloadedSize(pFile.length());
                            task.setUrl(entry.getFileUrl());
                            task.setFilePath(path);
                            task.setGameID(entry.getID());
                            mGameDBManager.insertTask(task);
                        }
                        LOG.d("Query local game info success! ");
                    }
                }
            });
        }
    }


    /**
     * Recycled rows count too, because getGameByFile falls back to them.
     */
    public boolean isLocalGameAdded(KOFile pFile) {
        boolean added = false;
        if (pFile != null) {
            Game game = getGameByFile(pFile);
            if (game != null) {
                added = true;
            }
        }
        return added;
    }

    /**
     * Throttled by a stored timestamp: with the last run 30 s ago nothing happens, with it 61 s
     * ago every server game is refreshed. The timestamp is saved once requests are sent, not once
     * they finish, so failed requests still wait the full interval.
     */
    public void updateGameInfoFromServer(Context pContext) {
        long lastUpdateTime = SharedPreferenceUtils.getLong(pContext, Key.SP_UPDATE_GAME_INFO_TIME, 0);
        if (System.currentTimeMillis() - lastUpdateTime > UPDATE_GAME_INFO_DELAY) {
            List<Game> games = getGameList();
            String stype = String.valueOf(I18NUtils.getKoSystemType(pContext));
            if (games != null && games.size() > 0) {
                for (Game game : games) {
                    // (0, 900000) 是在线资源
                    if (game.getID() > 0 && game.getID() < GameDBManager.LOCAL_GAMEID_BASE) {
                        // 检查是否游戏已经被删除
                        // An uninstalled APK or a missing ROM is skipped; the other games go on.
                        if (game.getType() == Game.TYPE_APK) {
                            // apk游戏，如果有packagename且已经卸载过了，则停止更新
                            if (!TextUtils.isEmpty(game.getPackageName()) && !ApkUtils.isInstalled(pContext, game.getPackageName())) {
                                continue;
                            }
                        } else {
                            // ROM games are refreshed only while their file exists on disk.
                            if (!FileSystemUtils.isFileExist(game.getFilePath() + "/" + game.getFileName())) {
                                continue;
                            }
                        }
                        KORequest request = new KORequest(mLocalGameInfoHost, mLocalGameInfoPrefix, mGameInfoRelativeUrl);
                        request.put("id", String.valueOf(game.getID()));
                        request.put("stype", stype);
                        KORequestWorker<LocalGameEntry> reqWorker = new KORequestWorker<LocalGameEntry>();
                        // Each game gets its own callback so the response can be logged against
                        // that game's ID.
                        reqWorker.doRequest(pContext, request, LocalGameEntry.class, new RefreshGameInfoRequestCallback(game.getID()));
                    }
                }
            }
            SharedPreferenceUtils.setLong(pContext, Key.SP_UPDATE_GAME_INFO_TIME, System.currentTimeMillis());
        }
    }

    /**
     * Sent with the action itself as the required permission, so only receivers holding it,
     * EngineBroadcastReceiver here, get the broadcast; it then calls pauseEngine.
     */
    public void broadcastPauseEngine(Context pContext) {
        LOG.d("Send EngineBroadcast : pause");
        Intent intent = new Intent();
        intent.setAction("cn.elreza.ko.permission.PAUSE_ENGINE");
        pContext.sendBroadcast(intent, "cn.elreza.ko.permission.PAUSE_ENGINE");
    }


    public void broadcastResumeEngine(Context pContext) {
        LOG.d("Send EngineBroadcast : resume");
        Intent intent = new Intent();
        intent.setAction("cn.elreza.ko.permission.RESUME_ENGINE");
        pContext.sendBroadcast(intent, "cn.elreza.ko.permission.RESUME_ENGINE");
    }

    /**
     * The IBinder is cast to DownloadService's own binder class, which only works when the service
     * runs in this process.
     */
    private class DownloadConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOG.d("Download Service Connected!");
            DownloadService.DownLoadBinder binder = (DownloadService.DownLoadBinder) service;
            mDownloadService = binder.getService();
            mIsServiceBound = true;
            // Queued listeners are registered before initEngine runs and the queue is emptied, so
            // later registrations go straight to the service.
            if (mDownloadListeners.size() > 0) {
                for (IDownloadListener listener : mDownloadListeners) {
                    mDownloadService.registerDownloadListener(listener);
                }
                mDownloadListeners.clear();
            }
            mDownloadService.initEngine(mDEngineSystemPath);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.d("Download Service Disconnected!");
            // Only the flag is cleared; forwarding stops, while mDownloadService keeps the stale
            // reference until the next connection.
            mIsServiceBound = false;
        }
    }

    /**
     * Work moves to a new thread because onReceive runs on the main thread and both handlers query
     * the database; as synchronized methods, they run one after another.
     */
    private class StorageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            LOG.d("StorageBroadcastReceiver.receive " + action);
            new Thread() {
                @Override
                public void run() {
                    // Mount restores recycled rows; eject or removal recycles rows whose files are
                    // gone. A second event for the same removal re-examines only rows still
                    // active, so recycled rows are not touched twice.
                    if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                        LOG.d("Storage Mounted! restoreGames()");
                        restoreGames();
                    } else if (Intent.ACTION_MEDIA_EJECT.equals(action)
                            || Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                        LOG.d("Storage Eject! recycleGames()");
                        recycleGames(context);
                    }
                    super.run();
                }
            }.start();
        }
    }

    /**
     * Connects the permission-protected pause and resume broadcasts to the service, so other
     * components can pause the download engine without a reference to this manager.
     */
    private class EngineBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.elreza.ko.permission.PAUSE_ENGINE".equals(action)) {
                LOG.d("Receive EngineBroadcast : pause");
                pauseEngine();
            } else if ("cn.elreza.ko.permission.RESUME_ENGINE".equals(action)) {
                LOG.d("Receive EngineBroadcast : resume");
                resumeEngine();
            }
        }
    }

    /**
     * Handles the response for one refreshed game. A positive server ID overwrites the stored row
     * through updateGameInfo, and failures are only logged with the game ID kept here.
     */
    private class RefreshGameInfoRequestCallback extends SimpleRequestCallback<LocalGameEntry> {

        private int mGameId;

        public RefreshGameInfoRequestCallback(int pGameId) {
            mGameId = pGameId;
        }

        @Override
        public void onResponseSucceed(Response<LocalGameEntry> result) {
            LocalGameEntry gameEntry = result.data;
            Game newGameInfo = gameEntry.getGame();
            if (newGameInfo != null && newGameInfo.getID() > 0) {
                LOG.d("onResponseSucceed (" + mGameId + ") " + newGameInfo.getName());
                updateGameInfo(newGameInfo);
            }
        }

        @Override
        public void onRequestError(int pErrorCode, String pErrMsg) {
            super.onRequestError(pErrorCode, pErrMsg);
            LOG.e("onRequestError (" + mGameId + "): " + pErrorCode + ", msg: " + pErrMsg);
        }

        @Override
        public void onResponseFailure(Response<LocalGameEntry> pResult) {
            super.onResponseFailure(pResult);
            LOG.e("onResponseFailure (" + mGameId + "): " + pResult.message);
        }

        @Override
        public void afterResponseEnd() {
            super.afterResponseEnd();
        }
    }
}
