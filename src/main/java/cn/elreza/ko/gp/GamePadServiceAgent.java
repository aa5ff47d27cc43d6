/*
 * Connects an app to a gamepad service in another package over AIDL and mirrors that service's
 * gamepad list into the local GamePadManager singleton. create starts a bind with
 * BIND_AUTO_CREATE. When GPServiceConnection reports the connection, it registers the two callback
 * stubs, loads the pad list and tells the bind listener. Calls from the service arrive on binder
 * threads and are posted to mHandler, so the registered IEventHandler and OnGamePadChangeListener
 * run on the thread that called create. The notify methods forward game and activity state to the
 * service while connected and switch the local event mode; destory undoes the registration and the
 * binding.
 */
package cn.elreza.ko.gp;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.elreza.ko.gp.aidl.IEventCallback;
import cn.elreza.ko.gp.aidl.IGamePadChangeCallaback;
import cn.elreza.ko.gp.aidl.IGamePadService;
import cn.elreza.ko.gp.event.IEventHandler;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.gp.vo.KOMotionEvent;
import cn.elreza.ko.gp.vo.KoGame;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.AppUtils;

import java.util.List;

public class GamePadServiceAgent {
    private final static Logger LOG = Logger.getLogger(GamePadServiceAgent.class);
    /**
     * Static, so all agents share one handler, and each create replaces it with one for the latest
     * caller's thread; every remote event except getKoGameList reaches app code through it.
     */
    private static Handler mHandler;
    /**
     * Null until onServiceConnected, and null again after a disconnect or destory; each remote
     * call checks it first.
     */
    private IGamePadService mRemoteService;
    /**
     * Target for key, motion, game-list and start-game calls from the service; it is read on
     * binder threads and read again when the posted runners run.
     */
    private IEventHandler mTargetEventHandler;
    /**
     * The stub objects live as long as the agent, so the same instance passed to register can
     * later be passed to unregister.
     */
    private IEventCallback mOnEventCallback = new OnEventCallback();
    private OnGamePadChangeListener mTargetOnGamePadChangeListener;
    private OnGPServiceBindListener mOnGPServiceBindListener;
    private IGamePadChangeCallaback mOnGamePadChangedCallback = new GamePadChangeCallback();
    /**
     * The same connection object must reach unbindService in destory.
     */
    private GPServiceConnection mGPServiceConnection = new GPServiceConnection();

    /**
     * Instances come only from create, which also starts the bind.
     */
    private GamePadServiceAgent() {
    }

    /**
     * new Handler() takes the calling thread's Looper, so create must run on a thread that has
     * one. When create runs on the main thread, onServiceConnected cannot run until create
     * returns, so the handler exists before any callback is registered.
     */
    public static GamePadServiceAgent create(Context pCtx) {
        GamePadServiceAgent agentInstance = new GamePadServiceAgent();
        agentInstance.bindService(pCtx);
        mHandler = new Handler();
        return agentInstance;
    }

    /**
     * Replaces the manager's pads with the service's current list. The manager is cleared only
     * when the service returns a non-null list, so a null reply keeps the old pads, and null
     * entries are skipped. A RemoteException from the fetch leaves the manager untouched. Runs
     * after connecting and before every change notification except suspected pads.
     */
    public void refreshGamePadList() {
        try {
            if (mRemoteService != null) {
                LOG.d("loading game pad list from remote service.");
                List<GamePad> gpList = mRemoteService.getGamePadList();
                if (gpList != null) {
                    GamePadManager.getInstance().clearGamePads();
                    LOG.d("GamePadManager is clear.");
                    for (GamePad gamePad : gpList) {
                        if (gamePad != null) {
                            LOG.d("gamePad.keyMapInfo: " + gamePad.keyMapInfo);
                            GamePadManager.getInstance().updateGamePad(gamePad);
                        }
                    }
                    LOG.d("Put game pad to GamePadManager: count = " + gpList.size());
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The callbacks are unregistered first, so a service that stays alive for other clients stops
     * calling this agent. The reference is then cleared so later notify calls skip the remote
     * service. The context must be one that was used to bind, or unbindService throws.
     */
    public void destory(Context pCtx) {
        if (mRemoteService != null) {
            try {
                mRemoteService.unregisterEventCallback(mOnEventCallback);
                mRemoteService.unregisterGamePadChangeCallback(mOnGamePadChangedCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mRemoteService = null;
        pCtx.unbindService(mGPServiceConnection);
    }

    /**
     * 绑定手柄服务
     */
    private void bindService(Context pCtx) {
        Intent service;
        // Both branches build the same action intent; the running check only decides whether the
        // bind is logged.
        if (AppUtils.isServiceRunning(pCtx, "cn.elreza.ko.tv.service.KoGamePadService")) {

            LOG.d("bindService:cn.elreza.ko.tv.service.KoGamePadService");
            service = new Intent();
            service.setAction("cn.elreza.ko.tv.service.KoGamePadService");
        } else {
            service = new Intent();
            service.setAction("cn.elreza.ko.tv.service.KoGamePadService");
        }
        // Android 5 and later bind no service by action alone: the service's package makes the
        // intent explicit.
        service.setPackage("cn.elreza.ko.tv.service");
        // The outcome arrives later in GPServiceConnection, not from this call; BIND_AUTO_CREATE
        // starts the service if it is not running.
        pCtx.bindService(service, mGPServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stores the handler for remote events and also registers it with GamePadManager, which
     * handles locally delivered events.
     */
    public void registerEventHandler(IEventHandler pHandler) {
        mTargetEventHandler = pHandler;
        GamePadManager.getInstance().registerEventHandler(pHandler);
    }

    public void unregisterEventHandler(IEventHandler pHandler) {
        // The agent's target is cleared whichever handler is passed in; runners already posted
        // then find null and drop their event.
        mTargetEventHandler = null;
        GamePadManager.getInstance().unregisterEventHandler(pHandler);
    }

    public void setOnGPServiceBindListener(OnGPServiceBindListener pListener) {
        mOnGPServiceBindListener = pListener;
    }

    public void setGamePadChangeListener(OnGamePadChangeListener pListener) {
        mTargetOnGamePadChangeListener = pListener;
    }

    /**
     * Local KeyEvents skip the service and go straight to the manager's event delivery.
     */
    public void deliverKeyEvent(KeyEvent pEvent) {
        GamePadManager.getInstance().getEventDelivery().deliverKeyEvent(pEvent);
    }

    public void deliverMotionEvent(MotionEvent pMotionEvent) {
        GamePadManager.getInstance().getEventDelivery().deliverMotionEvent(pMotionEvent);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void deliverKOMotionEvent(MotionEvent pMotionEvent) {
        GamePadManager.getInstance().getEventDelivery().deliverMotionEvent(pMotionEvent);
    }

    /**
     * Tells the service that a game started, then switches the manager to game mode and resumes
     * it. Without a connection only the local switch happens; a RemoteException from the service
     * skips the local switch as well.
     */
    public void notifyGameEntered(String pGameName, int pGameId, int pEmuType) {
        try {
            if (mRemoteService != null) {
                mRemoteService.notifyGameEntered(pGameName, pGameId, pEmuType);
            }
            GamePadManager.getInstance().setEventMode(GamePadManager.EVENT_MODE_GAME);
            GamePadManager.getInstance().resume();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of notifyGameEntered: system mode and pause. A RemoteException also skips the local
     * switch here.
     */
    public void notifyGameExited() {
        try {
            if (mRemoteService != null) {
                mRemoteService.notifyGameExited();
            }
            GamePadManager.getInstance().setEventMode(GamePadManager.EVENT_MODE_SYSTEM);
            GamePadManager.getInstance().pause();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports only to the service; nothing changes locally, and the call is dropped while
     * unconnected.
     */
    public void notifyActivityResume(int pEventMode) {
        try {
            if (mRemoteService != null) {
                mRemoteService.notifyActivityStatus(GamePadService.ACTIVITY_STATUS_RESUMED, pEventMode);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as notifyActivityResume with the paused status.
     */
    public void notifyActivityPause(int pEventMode) {
        try {
            if (mRemoteService != null) {
                mRemoteService.notifyActivityStatus(GamePadService.ACTIVITY_STATUS_PAUSED, pEventMode);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * ServiceConnection callbacks run on the main thread, so these methods touch the manager there
     * and not on a binder thread.
     */
    class GPServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LOG.d("GamePadService is connected.");
            try {
                // If a registration throws, the list is not loaded and the bind listener is not
                // called, yet mRemoteService stays set.
                mRemoteService = IGamePadService.Stub.asInterface(service);
                mRemoteService.registerEventCallback(mOnEventCallback);
                mRemoteService.registerGamePadChangeCallback(mOnGamePadChangedCallback);
                refreshGamePadList();
                if (mOnGPServiceBindListener != null) {
                    mOnGPServiceBindListener.onServiceBinded();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LOG.d("GamePadService is disconnected.");
            // clearGamePads runs before the unregister calls, so the local list empties even when
            // they throw, as calls on a dead binder do with DeadObjectException.
            if (mRemoteService != null) {
                try {
                    GamePadManager.getInstance().clearGamePads();
                    mRemoteService.unregisterEventCallback(mOnEventCallback);
                    mRemoteService.unregisterGamePadChangeCallback(mOnGamePadChangedCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // The service is gone, so later notify calls make only the local switches.
                mRemoteService = null;
            }
        }
    }

    /**
     * Each method runs on a binder thread and only posts work. The posted runnable reloads the pad
     * list before calling the listener, so the listener sees GamePadManager already updated.
     */
    class GamePadChangeCallback extends IGamePadChangeCallaback.Stub {

        @Override
        public void onGamePadAdded(final GamePad pGamePad) throws RemoteException {
            LOG.d("onGamePadAdded.");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Let remote gamepad to be processed by local gamepad.
                    refreshGamePadList();
                    if (mTargetOnGamePadChangeListener != null) {
                        mTargetOnGamePadChangeListener.onGamePadAdded(pGamePad);
                    }
                }
            });
        }

        @Override
        public void onGamePadRemoved(final GamePad pGamePad) throws RemoteException {
            LOG.d("onGamePadRemoved.");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Let remote gamepad to be processed by local gamepad.
                    refreshGamePadList();
                    if (mTargetOnGamePadChangeListener != null) {
                        mTargetOnGamePadChangeListener.onGamePadRemoved(pGamePad);
                    }
                }
            });
        }

        @Override
        public void onGamePadChanged() throws RemoteException {
            LOG.d("onGamePadChanged.");

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Let remote gamepad to be processed by local gamepad.
                    refreshGamePadList();
                    if (mTargetOnGamePadChangeListener != null) {
                        mTargetOnGamePadChangeListener.onGamePadChanged();
                    }
                }
            });
        }

        @Override
        public void onGamePadKeyMapChanged(final GamePad pGamePad) throws RemoteException {
            LOG.d("onGamePadKeyMapChanged: " + pGamePad);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Let remote gamepad to be processed by local gamepad.
                    refreshGamePadList();
                    if (mTargetOnGamePadChangeListener != null) {
                        mTargetOnGamePadChangeListener.onGamePadKeyMapChanged(pGamePad);
                    }
                }
            });
        }

        @Override
        public void onSuspectedGamePadFound(final List<GamePad> pSuspectedList) throws RemoteException {
            LOG.d("onSuspectedGamePadFound.");

            // Suspected pads go to the listener without reloading the list.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mTargetOnGamePadChangeListener != null) {
                        mTargetOnGamePadChangeListener.onSuspectedGamePadFound(pSuspectedList);
                    }
                }
            });
        }
    }

    /**
     * Key and motion events are queued on mHandler. getKoGameList instead answers at once on the
     * binder thread, because the service waits for its return value, and it gives null when no
     * handler is registered.
     */
    class OnEventCallback extends IEventCallback.Stub {

        @Override
        public void onKOKeyEvent(KOKeyEvent pEvent) throws RemoteException {

            // Events that arrive with no handler registered are dropped before posting.
            if (mTargetEventHandler != null) {
                // 每个事件一个新的Runnable，交给Handler所在线程处理 (a key up that follows at once
                // does not overwrite its down before the down has run)
                OnKOKeyEventRunner runner = new OnKOKeyEventRunner();
                runner.setArgs(pEvent);
                mHandler.post(runner);
            }
        }

        @Override
        public void onKOMotionEvent(KOMotionEvent pMotionEvent) throws RemoteException {
            if (mTargetEventHandler != null) {
                // 每个事件一个新的Runnable，交给Handler所在线程处理
                OnKOMotionEventRunner runner = new OnKOMotionEventRunner();
                runner.setArgs(pMotionEvent);
                mHandler.post(runner);

            }
        }

        @Override
        public List<KoGame> getKoGameList() throws RemoteException {
            if (mTargetEventHandler != null) {
                return mTargetEventHandler.getKoGameList();
            }
            return null;
        }

        @Override
        public void startKoGame(final int gameId) throws RemoteException {

            // Posted whether or not a handler is set; the check happens when the runnable runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mTargetEventHandler != null) {
                        mTargetEventHandler.startKoGame(gameId);
                    }
                }
            });
        }
    }

    public interface OnGPServiceBindListener {

        public void onServiceBinded();
    }

    /**
     * Holds the single event of one post. run checks the handler again, since it may have been
     * unregistered between the post and the run.
     */
    private class OnKOKeyEventRunner implements Runnable {

        private KOKeyEvent mKOKeyEvent;

        public void setArgs(KOKeyEvent pEvent) {
            mKOKeyEvent = pEvent;
        }

        @Override
        public void run() {
            if (mTargetEventHandler != null) {
                mTargetEventHandler.handleKOKeyEvent(mKOKeyEvent);
            }
        }
    }

    /**
     * Same pattern as OnKOKeyEventRunner, for motion events.
     */
    private class OnKOMotionEventRunner implements Runnable {

        private KOMotionEvent mMotionEvent;

        public void setArgs(KOMotionEvent pEvent) {
            mMotionEvent = pEvent;
        }

        @Override
        public void run() {
            if (mTargetEventHandler != null) {
                mTargetEventHandler.handleKOMotionEvent(mMotionEvent);
            }
        }
    }
}
