/*
 * Runs a bound Android service that lets other processes read gamepad state, deliver input and
 * register callbacks over AIDL, and relays the gamepad manager's events back to them. onCreate
 * registers three inner objects with the GamePadManager singleton: a change listener, an event
 * handler for the virtual pad and a listener for streaming requests. Clients add callbacks through
 * the binder stub to two RemoteCallbackLists that the service owns. Pad changes fan out to every
 * change callback, while key, motion, game-list and launch requests go to the event callbacks.
 * When no client is bound, or neither of two named apps is in the foreground, keys are injected
 * into the foreground app on one worker thread.
 */
package cn.elreza.ko.gp;

import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.elreza.gamepad.net.GPServer;
import cn.elreza.gamepad.net.MGameSummary;
import cn.elreza.ko.gp.aidl.IEventCallback;
import cn.elreza.ko.gp.aidl.IGamePadChangeCallaback;
import cn.elreza.ko.gp.aidl.IGamePadService;
import cn.elreza.ko.gp.event.IEventHandler;
import cn.elreza.ko.gp.keymapping.KeyMappingManager;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.KOCombKeyEvent;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.gp.vo.KOKeyMap;
import cn.elreza.ko.gp.vo.KOMotionEvent;
import cn.elreza.ko.gp.vo.KoGame;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * {@link cn.elreza.ko.gp.GamePadService} <p/> 设备管理服务
 */
public class GamePadService extends Service {

    private static final Logger LOG = Logger.getLogger(GamePadService.class);
    /**
     * Gets added, removed and changed notices from the manager and passes each one to the
     * registered change callbacks.
     */
    private OnGamePadChangeListener mGamePadChangeListener = new OnGamePadChangeServiceListener();
    /**
     * Handles events from the virtual pad; notifyGameEntered registers this same object again.
     */
    private IEventHandler mEventHandler = new OnGamePadEventHandler();
    /**
     * Event callbacks from clients. Every broadcast below pairs beginBroadcast with
     * finishBroadcast, because RemoteCallbackList throws IllegalStateException if a broadcast
     * begins while another is still open.
     */
    private RemoteCallbackList<IEventCallback> mEventCallbackList = new RemoteCallbackList<IEventCallback>();
    /**
     * RemoteCallbackList ignores a second registration of the same binder, so each client gets one
     * call per notice.
     */
    private RemoteCallbackList<IGamePadChangeCallaback> mGamePadChangeCallabackList = new RemoteCallbackList<IGamePadChangeCallaback>();
    /**
     * Set only in onBind and never reset by onUnbind or onDestroy, so it stays non-null after the
     * first bind. The handlers read it as the sign that a client has bound, and they skip the
     * callbacks while it is null.
     */
    private GamePadSeriveStubImpl mGamePadSeriveStubImpl;
    // 手游串流相关
    private GPServer.OnVGPRequestDataListener mVGPRequestDataListener = new VGamePadRequestListener();

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.d("onCreate..");
        // The manager is a process-wide singleton, so these registrations are not tied to any one
        // client. Game-list and launch requests from streaming are answered through the event
        // callbacks.
        GamePadManager.getInstance().setVirtualGPRequestDataListener(mVGPRequestDataListener);
        GamePadManager.getInstance().registerOnChangeListener(mGamePadChangeListener);
        GamePadManager.getInstance().registerEventHandler4VirtualGamePad(mEventHandler);
    }


    @Override
    public IBinder onBind(Intent intent) {
        LOG.d("onBind..");
        // Each onBind call makes a new stub and replaces the field. Callbacks registered through
        // an older stub stay in the lists, because the lists belong to the service and not to the
        // stub.
        mGamePadSeriveStubImpl = new GamePadSeriveStubImpl();
        return mGamePadSeriveStubImpl;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.d("onStartCommand: set flag to START_STICKY");
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * Overrides the Context method the service would use to drop its own binding to another
     * service. Client unbinds arrive in onUnbind instead. This override only logs and delegates.
     */
    @Override
    public void unbindService(ServiceConnection conn) {
        LOG.d("GamePadService: unbindService..");
        super.unbindService(conn);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        LOG.d("GamePadService: onUnbind");
        // Returns the default result from Service, which is false, so onRebind is not requested.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.d("onDestroy");
        // Undoes the three registrations from onCreate.
        GamePadManager.getInstance().setVirtualGPRequestDataListener(null);
        GamePadManager.getInstance().unregisterOnChangeListener(mGamePadChangeListener);
        GamePadManager.getInstance().unregisterEventHandler4VirtualGamePad(mEventHandler);
    }


    /**
     * The binder handed to clients. For calls from other processes each method runs on a binder
     * thread, and it delegates to the manager singletons or to the service's callback lists.
     */
    class GamePadSeriveStubImpl extends IGamePadService.Stub {

        @Override
        public GamePad getGamePad(int pDeviceId) throws RemoteException {
            return GamePadManager.getInstance().getGamePad(pDeviceId);
        }

        @Override
        public GamePad findGamePad(String pIdentifier) throws RemoteException {
            return null;
        }

        @Override
        public List<GamePad> getGamePadList() throws RemoteException {
            return GamePadManager.getInstance().getGamePadList();
        }

        @Override
        public KOKeyMap getKeyMapInfo(String pGamePadIdentifier, String pGamePadName) throws RemoteException {
            return KeyMappingManager.findKeyMap(getApplicationContext(), pGamePadIdentifier, pGamePadName);
        }


        @Override
        public void deliverKeyEvent(KeyEvent pEvent) throws RemoteException {
            // Any failure during delivery is logged here and never reaches the caller, so this
            // body adds no error for a remote client.
            try {
                GamePadManager.getInstance().getEventDelivery().deliverKeyEvent(pEvent);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("deliverKeyEvent", e);
            }

        }

        @Override
        public void deliverMotionEvent(
                MotionEvent pMotionEvent) throws RemoteException {
            try {
                GamePadManager.getInstance().getEventDelivery().deliverMotionEvent(pMotionEvent);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("deliverKeyEvent", e);
            }

        }

        @Override
        public void deliverKOMotionEvent(
                KOMotionEvent pMotionEvent) throws RemoteException {
            try {
                // Calls the deliverMotionEvent overload that takes the service's own KOMotionEvent
                // type, not a platform MotionEvent.
                GamePadManager.getInstance().getEventDelivery().deliverMotionEvent(pMotionEvent);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("deliverKeyEvent", e);
            }
        }

        @Override
        public void registerEventCallback(IEventCallback pCallabck) throws RemoteException {
            // register returns false when the callback is already present or its process has died.
            // That result is ignored.
            mEventCallbackList.register(pCallabck);
        }

        @Override
        public void unregisterEventCallback(IEventCallback pCallabck) throws RemoteException {
            mEventCallbackList.unregister(pCallabck);
        }

        @Override
        public void registerGamePadChangeCallback(IGamePadChangeCallaback pCallabck) throws RemoteException {
            mGamePadChangeCallabackList.register(pCallabck);
        }

        @Override
        public void unregisterGamePadChangeCallback(IGamePadChangeCallaback pCallabck) throws RemoteException {
            mGamePadChangeCallabackList.unregister(pCallabck);
        }

        @Override
        public void notifyGameEntered(String pGameName, int pGameId, int pEmuType) throws RemoteException {
            try {
                LOG.d("notifyGameEntered: " + pGameName + ", EmuType = " + pEmuType);
                // The manager learns the game before the handler is registered again and the mode
                // is switched to EVENT_MODE_GAME. If one step throws, the later steps are skipped
                // and the error is only logged.
                GamePadManager.getInstance().notifyVirtualGamePadGameEntered(pGameName, pGameId, pEmuType);
                GamePadManager.getInstance().registerEventHandler4VirtualGamePad(mEventHandler);
                GamePadManager.getInstance().setEventMode(GamePadManager.EVENT_MODE_GAME);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("notifyGameEntered", e);
            }
        }

        @Override
        public void notifyGameExited() throws RemoteException {
            try {
                LOG.d("notifyGameExited: ");
                GamePadManager.getInstance().notifyVirtualGamePadGameExited();
                // The handler stays registered; only the mode goes back to EVENT_MODE_SYSTEM.
                GamePadManager.getInstance().setEventMode(GamePadManager.EVENT_MODE_SYSTEM);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("notifyGameExited", e);
            }
        }

        @Override
        public void notifyActivityStatus(int pStatus, int pEventMode) throws RemoteException {
            try {
                LOG.d("notifyActivityStatus: " + pStatus);
                // The caller sets the event mode directly, and pStatus is only logged.
                GamePadManager.getInstance().setEventMode(pEventMode);
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("notifyActivityStatus", e);
            }
        }


    }

    /**
     * Each method walks the change callbacks from the last index to the first. A RemoteException
     * from one callback is logged and the loop goes on, so one dead client does not stop the
     * others.
     */
    class OnGamePadChangeServiceListener implements OnGamePadChangeListener {

        @Override
        public void onGamePadAdded(GamePad pGamePad) {
            try {
                // 广播事件
                int N = mGamePadChangeCallabackList.beginBroadcast();
                // N is the count of live callbacks, and it is decremented before use. For example,
                // three callbacks are visited at indices 2, 1 and 0.
                while (N > 0) {
                    N--;
                    try {
                        IGamePadChangeCallaback cb = mGamePadChangeCallabackList.getBroadcastItem(N);
                        cb.onGamePadAdded(pGamePad);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        LOG.e("onGamePadAdded to remote: ", e);
                    }
                }
                // Must follow every beginBroadcast, because it releases the snapshot taken there.
                mGamePadChangeCallabackList.finishBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onGamePadRemoved(GamePad pGamePad) {
            try {
                // 广播事件
                int N = mGamePadChangeCallabackList.beginBroadcast();
                while (N > 0) {
                    N--;
                    try {
                        IGamePadChangeCallaback cb = mGamePadChangeCallabackList
                                .getBroadcastItem(N);
                        cb.onGamePadRemoved(pGamePad);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        LOG.e("onGamePadRemoved to remote: ", e);
                    }
                }
                mGamePadChangeCallabackList.finishBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onGamePadChanged() {
            try {
                // 广播事件
                int N = mGamePadChangeCallabackList.beginBroadcast();
                while (N > 0) {
                    N--;
                    try {
                        IGamePadChangeCallaback cb = mGamePadChangeCallabackList
                                .getBroadcastItem(N);
                        cb.onGamePadChanged();
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        LOG.e("onGamePadChanged to remote: ", e);
                    }
                }
                mGamePadChangeCallabackList.finishBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Passes the whole suspected list to each callback in a single call. There is no outer
         * catch here, unlike the other four methods.
         */
        @Override public void onSuspectedGamePadFound(List<GamePad> pSuspectedList) {
            // 广播事件
            int N = mGamePadChangeCallabackList.beginBroadcast();
            while (N > 0) {
                N--;
                try {
                    IGamePadChangeCallaback cb = mGamePadChangeCallabackList
                            .getBroadcastItem(N);
                    cb.onSuspectedGamePadFound(pSuspectedList);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                    LOG.e("onSuspectedGamePadFound to remote: ", e);
                }
            }
            mGamePadChangeCallabackList.finishBroadcast();
        }

        @Override
        public void onGamePadKeyMapChanged(GamePad pGamePad) {
            try {
                // 广播事件
                int N = mGamePadChangeCallabackList.beginBroadcast();
                while (N > 0) {
                    N--;
                    try {
                        IGamePadChangeCallaback cb = mGamePadChangeCallabackList.getBroadcastItem(N);
                        cb.onGamePadKeyMapChanged(pGamePad);
                    } catch (RemoteException e) {
                        // The RemoteCallbackList will take care of removing
                        // the dead object for us.
                        LOG.e("onGamePadKeyMapChanged to remote: ", e);
                    }
                }
                mGamePadChangeCallabackList.finishBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes virtual-pad events either to client callbacks or to key injection, and answers
     * game-list and launch requests through the event callbacks.
     */
    class OnGamePadEventHandler implements IEventHandler {
        /**
         * The last key passed on for injection, kept as a code and action pair. It starts at code
         * 0 with ACTION_UP, so a first UP event with code 0 is dropped.
         */
        private int lastHKeyCode = 0;
        private int lastHKeyAction = KeyEvent.ACTION_UP;

        private Instrumentation mInstrumentation = new Instrumentation();

        /**
         * One thread at most, which injects the keys in the order they came, so an UP never
         * passes its DOWN. It ends when it has been idle for a second.
         */
        private ExecutorService mInjectExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        @Override
        public boolean handleKOKeyEvent(KOKeyEvent pEvent) {
            // Callbacks get the key only when a stub exists and one of two named packages is in
            // the foreground. In every other case, including when no client has bound, the key
            // goes to the injection branch.
            if (mGamePadSeriveStubImpl != null && (AppUtils.isAppOnForeground(getApplicationContext(), "cn.elreza.tv.gamebox") || AppUtils
                    .isAppOnForeground(getApplicationContext(), "cn.elreza.ko.tv.launcher"))) {
                if (pEvent != null) {
                    try {
                        // 广播事件
                        int N = mEventCallbackList.beginBroadcast();
                        // finishBroadcast sits in finally, so the list is released even if an
                        // unchecked exception escapes a callback call.
                        try {
                            while (N > 0) {
                                N--;
                                try {
                                    IEventCallback cb = mEventCallbackList.getBroadcastItem(N);
                                    cb.onKOKeyEvent(pEvent);
                                } catch (RemoteException e) {
                                    // A failing callback is skipped; the others still get the
                                    // event, as in the change broadcasts above.
                                    LOG.e("handleKOKeyEvent", e);
                                }
                            }
                        } finally {
                            mEventCallbackList.finishBroadcast();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // Converts the event to a platform KeyEvent so it can be injected and compared
                // with the last key passed on.
                final KeyEvent event = pEvent.toKeyEvent();
                final int keyAction = event.getAction();
                final int keyCode = event.getKeyCode();

                // Repeats are dropped. A DOWN on code 96 followed by another DOWN on 96 sends only
                // the first one; the UP on 96 that follows has a different action, so it is sent.
                if (keyAction != lastHKeyAction || keyCode != lastHKeyCode) {
                    lastHKeyAction = keyAction;
                    lastHKeyCode = keyCode;
                    // Pass the event to the front application
                    mInjectExecutor.execute(new Runnable() {
                        @Override public void run() {
                            // Without the permission, injecting into another app is refused.
                            try {
                                mInstrumentation.sendKeySync(event);
                            } catch (SecurityException e) {
                                LOG.e("handleKOKeyEvent", e);
                            }
                        }
                    });
                }
            }
            // Reports the key as handled in both branches, whether it was broadcast, injected or
            // dropped as a repeat.
            return true;
        }

        @Override
        public boolean handleKOCombKeyEvent(KOCombKeyEvent pEvent) {
            // Combination keys are consumed and nothing is done with them.
            return true;
        }

        @Override
        public boolean handleKOMotionEvent(KOMotionEvent pMotionEvent) {
            // Motion events go to every callback whenever a stub exists. There is no foreground
            // check and no injection fallback.
            if (pMotionEvent != null) {
                if (mGamePadSeriveStubImpl != null) {
                    try {
                        // 广播事件
                        int N = mEventCallbackList.beginBroadcast();
                        try {
                            while (N > 0) {
                                N--;
                                try {
                                    IEventCallback cb = mEventCallbackList.getBroadcastItem(N);
                                    cb.onKOMotionEvent(pMotionEvent);
                                } catch (RemoteException e) {
                                    LOG.e("handleKOMotionEvent", e);
                                }
                            }
                        } finally {
                            mEventCallbackList.finishBroadcast();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Always returns false, so the caller sees the motion event as not consumed even after
            // it was broadcast.
            return false;
        }

        @Override
        public void reset() {

        }

        /**
         * Fixed answers: game type 0, and needMotion2Key reports no motion-to-key conversion.
         */
        @Override
        public int getGameType() {
            return 0;
        }

        @Override
        public boolean needMotion2Key() {
            return false;
        }

        @Override
        public List<KoGame> getKoGameList() {
            // The field is read once, and only this copy is tested.
            GamePadSeriveStubImpl serviceStub = mGamePadSeriveStubImpl;
            try {
                if(serviceStub != null) {
                    // 广播事件
                    int N = mEventCallbackList.beginBroadcast();
                    // Only the callback at index 0 is asked. With no callbacks, the broadcast is
                    // still closed before null is returned.
                    if ( N>0) {
                        try {
                            IEventCallback callback = mEventCallbackList.getBroadcastItem(0);
                            // The finally block runs finishBroadcast before the list is handed
                            // back.
                            return callback.getKoGameList();
                        } catch (RemoteException e) {
                            LOG.e("handleKOMotionEvent", e);
                        } finally {
                            mEventCallbackList.finishBroadcast();
                        }
                    }else{
                        mEventCallbackList.finishBroadcast();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns null when no client has bound, when no callback is registered, or when the
            // remote call fails.
            return null;
        }

        @Override
        public void startKoGame(int pGameId) {
            if(mGamePadSeriveStubImpl != null) {
                try {
                    // 广播事件
                    int N = mEventCallbackList.beginBroadcast();
                    if(N>0){
                        try {
                            // Only index 0 is asked to start the game, whereas startMyGameById
                            // below sends the id to every callback.
                            IEventCallback callback = mEventCallbackList.getBroadcastItem(0);
                            callback.startKoGame(pGameId);
                        } catch (RemoteException e) {
                            LOG.e("handleKOMotionEvent", e);
                        } finally {
                            mEventCallbackList.finishBroadcast();
                        }
                    }else {
                        mEventCallbackList.finishBroadcast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Answers the streaming server's requests by asking the event callbacks, and converts their
     * game data into the server's summary type.
     */
    class VGamePadRequestListener implements GPServer.OnVGPRequestDataListener {

        @Override
        public List<MGameSummary> onRequestMyGameList() {
            List<KoGame> gameList = null;
            GamePadSeriveStubImpl serviceStub = mGamePadSeriveStubImpl;
            if(serviceStub != null) {
                try {
                    // 广播事件
                    int N = mEventCallbackList.beginBroadcast();
                    try {
                        // Callbacks are tried from the highest index down until one returns a
                        // non-null list. A callback that throws RemoteException is skipped.
                        while(N>0){
                            N--;
                            try {
                                IEventCallback callback = mEventCallbackList.getBroadcastItem(N);
                                gameList = callback.getKoGameList();
                                if(gameList != null){
                                    break;
                                }
                            } catch (RemoteException e) {
                                LOG.e("handleKOMotionEvent", e);
                            }
                        }
                    } finally {
                        mEventCallbackList.finishBroadcast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Never null: the list is empty when no client has bound, when no callback returns a
            // list, or when the list found is empty.
            List<MGameSummary> resultLists = new ArrayList<MGameSummary>();
            if (gameList != null) {
                for (KoGame gt : gameList) {
                    // Copies six fields per game and keeps the order of the callback's list.
                    MGameSummary tmpInfo = new MGameSummary();
                    tmpInfo.gameId = gt.getGameId();
                    tmpInfo.gameName = gt.getGameName();
                    tmpInfo.enName = gt.getEnName();
                    tmpInfo.icoUrl = gt.getIconUrl();
                    tmpInfo.language = gt.getLanguage();
                    tmpInfo.rate = gt.getRate();
                    resultLists.add(tmpInfo);
                }

            }
            return resultLists;
        }

        @Override
        public void startKoTvGamebox() {
            // do nothing
        }

        @Override
        public void startMyGameById(int gId) {
            // Sends the id to every event callback from the last index down, so each registered
            // client is asked to start the game.
            if(mGamePadSeriveStubImpl != null) {
                try {
                    // 广播事件
                    int N = mEventCallbackList.beginBroadcast();
                    try {
                        while (N > 0) {
                            N--;
                            try {
                                IEventCallback callback = mEventCallbackList.getBroadcastItem(N);
                                callback.startKoGame(gId);
                            } catch (RemoteException e) {
                                LOG.e("handleKOMotionEvent", e);
                            }
                        }
                    } finally {
                        mEventCallbackList.finishBroadcast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Public codes that this class never reads; notifyActivityStatus only logs whatever status it
     * receives.
     */
    public static final int ACTIVITY_STATUS_RESUMED = 1;
    public static final int ACTIVITY_STATUS_PAUSED = 2;
    /**
     * This class does not read these either.
     */
    public static final int PROVIDER_ANDROID = 0;
    public static final int PROVIDER_ALIBABA = 1;

}
