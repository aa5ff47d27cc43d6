/*
 * Connects phones that act as virtual game pads to the shared device manager. startMonitor starts
 * the GPServer singleton and registers two listeners. Pad arrivals and departures go through
 * addGamePad and removeGamePad. Input goes to the VirtualGamePadEventDelivery that
 * onCreateEventDelivery builds, so that delivery must exist before the first event arrives. Pads
 * are also kept in a static map keyed by the address string, which all instances share and the
 * static getters read. notifyGameEntered and notifyGameExited send the current game description to
 * the server.
 */
package cn.elreza.ko.gp;

import android.content.Context;

import cn.elreza.gamepad.net.GPServer;
import cn.elreza.gamepad.net.MEvent;
import cn.elreza.gamepad.net.MGameInfo;
import cn.elreza.ko.gp.event.BaseEventDelivery;
import cn.elreza.ko.gp.event.VirtualGamePadEventDelivery;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.DeviceUtils;

import java.util.HashMap;

public class VirtualGamePadManagerProvider extends BaseDeviceManagerProvider {
    private static final Logger LOG = Logger.getLogger(VirtualGamePadManagerProvider.class);

    private VirtualGamePadEventDelivery mVirtualGamePadEventDelivery;
    private VirtualGamePadChangeListener mVirtualGamePadChangeListener;
    /**
     * Static map from the string form of sAddress to its pad. Entries are removed when the server
     * reports a pad gone, and getVirtualGamePads hands out this same map object.
     */
    private static HashMap<String, GamePad> mVGPClients = new HashMap<String, GamePad>();

    /**
     * 虚拟设备的ID开始值。 由于与普通设备ID可能出现冲突，因此定义此值为负数，且每个设备递减1
     */
    private int mVirtualDeviceIdSeed = -1;

    public VirtualGamePadManagerProvider(Context pCtx) {
        super(pCtx);
    }

    @Override
    public void startMonitor() {
        // initArgs runs before start and passes this device's model string, its UDID and an empty
        // MGameInfo. A real game description reaches the server later through updateGame.
        GPServer.getInstance().initArgs(DeviceUtils.getModelString(),
                DeviceUtils.getUDID(getContext()),
                new MGameInfo());
        GPServer.getInstance().start();

        // The change listener object is reused across restarts, while the event listener is
        // created anew on each start.
        if (mVirtualGamePadChangeListener == null) {
            mVirtualGamePadChangeListener = new VirtualGamePadChangeListener();
        }
        GPServer.getInstance().setOnGPChangeListener(mVirtualGamePadChangeListener);
        // A phone's keys and sticks reach the event delivery through this listener.
        GPServer.getInstance().setOnEventListener(new CEventListener());

        LOG.i("GPServer is started. VirtualGamePadManagerProvider is ready. ");
    }

    @Override
    public void stopMonitor() {
        // Both listeners are detached before the server stops. startMonitor registers both again.
        GPServer.getInstance().setOnGPChangeListener(null);
        GPServer.getInstance().setOnEventListener(null);
        GPServer.getInstance().stop();
    }

    @Override
    public BaseEventDelivery onCreateEventDelivery() {
        mVirtualGamePadEventDelivery = new VirtualGamePadEventDelivery(getContext(), this);
        return mVirtualGamePadEventDelivery;
    }

    @Override
    public boolean addGamePad(GamePad pGamePad) {
        if (pGamePad != null && pGamePad.sAddress != null) {
            pGamePad.isVirtual = true;// VGP Flag
            LOG.d("Add virtual game pad, ip: " + pGamePad.sAddress);

            // The id is set before the base class stores the pad under it: a new address gets
            // the next virtual id, a known one keeps its id, so the base class refuses it.
            GamePad known = mVGPClients.get(pGamePad.sAddress.toString());
            // Example: the first new address gets -1 and the next gets -2. The seed is decremented
            // even when super.addGamePad then refuses the pad.
            pGamePad.deviceId = known != null ? known.deviceId : mVirtualDeviceIdSeed--;
            if (super.addGamePad(pGamePad)) {
                // When the address is already mapped, the stored entry stays and the accepted pad
                // object takes over its playerId.
                if (!mVGPClients.containsKey(pGamePad.sAddress.toString())) {
                    // Add to mVGPClients; a known address keeps its playerId on later additions
                    mVGPClients.put(pGamePad.sAddress.toString(), pGamePad);
                } else {
                    GamePad gamePad = mVGPClients.get(pGamePad.sAddress.toString());
                    pGamePad.playerId = gamePad.playerId;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The address entry is dropped first, then the base class removes the pad by deviceId. An
     * unmapped address leaves the map unchanged.
     */
    private void removeGamePad(GamePad pGamePad) {
        if (pGamePad == null || pGamePad.sAddress == null) {
            return;
        }
        String ipAddress = pGamePad.sAddress.toString();
        mVGPClients.remove(ipAddress);
        // Remove with deviceId
        removeGamePad(pGamePad.deviceId);
    }

    /**
     * The lookup key is the same string form of sAddress that addGamePad stores, and an unknown
     * address returns null.
     */
    static public GamePad getVirtualGamePad(String pClientIpAddress) {
        return mVGPClients.get(pClientIpAddress);
    }

    static public HashMap<String, GamePad> getVirtualGamePads() {
        return mVGPClients;
    }

    /**
     * Sends a fresh MGameInfo with only the name, game id and emulator type set.
     */
    public void notifyGameEntered(String pGameName, int pGameId, int pEmuType) {
        MGameInfo gameInfo = new MGameInfo();
        gameInfo.name = pGameName;
        gameInfo.emuType = pEmuType;
        gameInfo.gameId = pGameId;

        GPServer.getInstance().updateGame(gameInfo);
    }

    public void notifyGameExited() {
        MGameInfo gameInfo = new MGameInfo();
        gameInfo.emuType = MEvent.EMU_T_SYS;// EMU_T_SYS means no game is selected

        GPServer.getInstance().updateGame(gameInfo);
    }

    /**
     * 回调: VirtualGamePad有变化
     */
    class VirtualGamePadChangeListener implements GPServer.OnVGPChangedListener {
        @Override
        public void onVGPAdded(GamePad pGamePad) {
            LOG.i("onVGPAdded: " + pGamePad);
            // The boolean result is ignored, so a refused pad leaves only this log line.
            addGamePad(pGamePad);
        }

        @Override
        public void onVGPRemoved(GamePad pGamePad) {
            LOG.i("onVGPRemoved: " + pGamePad);
            removeGamePad(pGamePad);
        }

        @Override
        public void onVGPChanged() {
            // Only logs, because the add and remove callbacks carry the actual changes.
            LOG.i("onVGPChanged: ");
        }
    }

    /**
     * 回调: VirtualGamePad事件传递过来的事件
     */
    class CEventListener implements GPServer.OnVGPEventListener {
        @Override
        public void onEvent(GamePad pGamePad, MEvent pEvent) {
            if (pEvent != null) {
                // The delivery receives a two-element array with the pad first and the event
                // second, not an Android KeyEvent or MotionEvent. A null pad is passed through
                // unchanged.
                Object[] args = new Object[] { pGamePad, pEvent };

                // Pad data (keys) goes to key delivery. Every other type, analog included, goes
                // to motion delivery.
                if (pEvent.eventType == MEvent.T_PADDATA) {
                    mVirtualGamePadEventDelivery.deliverKeyEvent(args);
                } else {
                    mVirtualGamePadEventDelivery.deliverMotionEvent(args);
                }
            }
        }
    }

}
