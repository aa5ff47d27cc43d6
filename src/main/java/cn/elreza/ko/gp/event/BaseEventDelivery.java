/*
 * Routes input from game pads to an IEventHandler. Subclasses implement deliverKeyEvent and
 * deliverMotionEvent and call onKeyEvent or onMotionEvent. These first resolve the GamePad through
 * the device manager, using findCorrectGamePad and the discoverNewGamePad hook. Key codes are then
 * translated by the pad's key map, the Xbox BACK rule and the system-mode remap, and a key-down of
 * BACK, MENU or DPAD_CENTER is dropped when it follows another key too closely. Forwarded key
 * events are recorded in a queue before the handler gets them. Motion is either passed on as a
 * KOMotionEvent or turned into a key down/up pair, and with no handler set both paths return
 * false.
 */
package cn.elreza.ko.gp.event;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.elreza.ko.gp.BaseDeviceManagerProvider;
import cn.elreza.ko.gp.misc.MotionEventUtils;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.KOKeyEvent;
import cn.elreza.ko.gp.vo.KOKeyEventWrapper;
import cn.elreza.ko.gp.vo.KOKeyMap;
import cn.elreza.ko.gp.vo.KOMotionEvent;
import cn.elreza.ko.gp.vo.LimitedRecordQueue;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.misc.KOKeyCodes;

import java.util.List;

/**
 * 分发游戏按键事件的Delivery基类
 * 
 */
public abstract class BaseEventDelivery {

    /**
     * 系统模式
     */
    public static final int EVENT_MODE_SYSTEM = 0;

    /**
     * 游戏模式
     */
    public static final int EVENT_MODE_GAME = 1;

    /**
     * 映射模式
     */
    public static final int EVENT_MODE_MAPPING = 2;

    /**
     * Shared by all instances; subclasses declare their own loggers.
     */
    private static final Logger LOG = Logger.getLogger(BaseEventDelivery.class);

    /**
     * 需要忽略的KeyCodes列表.
     */
    private static final int[] IGNORE_KEY_CODES = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_DPAD_CENTER};

    /**
     * 事件处理器接口
     */
    protected IEventHandler mEventHandler;

    /**
     * 设备管理器接口
     */
    protected BaseDeviceManagerProvider mDeviceManager;

    /**
     * 是否转换Key
     */
    private boolean mConvertKeyEnable = true;

    /**
     * 是否开启Motion转Key
     */
    private boolean mConvertMotion2KeyEnable = false;

    /**
     * 控制模式
     */
    private int mEventMode;
    
    /**
     * Each key event that onKeyEvent forwards is pushed here with its uptime, just before the
     * handler sees it. Events made by handleMotion2KeyCode are not recorded.
     */
    private LimitedRecordQueue<KOKeyEventWrapper> mLimitedRecordQueue = new LimitedRecordQueue<KOKeyEventWrapper>();

    /**
     * 上一次按键的时间, 单位: 毫秒
     */
    private static long mLastKeyDownTimeInMills = 0;
    
    /**
     * Returns the live queue, not a copy, so callers read the same records onKeyEvent keeps
     * adding.
     */
    public LimitedRecordQueue<KOKeyEventWrapper> getLimitedRecordQueue() {
    	return mLimitedRecordQueue;
    }

    /**
     * Constructor.
     * 
     * @param pCtx Android Context.
     * @param pDeviceManagerProvider Device Manager.
     */
    public BaseEventDelivery(Context pCtx, BaseDeviceManagerProvider pDeviceManagerProvider) {
        // The context is not kept, and the handler stays null. Until setEventHandler is called,
        // onKeyEvent and onMotionEvent return false.
        mDeviceManager = pDeviceManagerProvider;
    }

    /**
     * Constructor.
     * 
     * @param pCtx Android Context.
     * @param pDeviceManagerProvider Device Manager.
     * @param pEventHandler Event Handler.
     */
    public BaseEventDelivery(Context pCtx, BaseDeviceManagerProvider pDeviceManagerProvider, IEventHandler pEventHandler) {
        mDeviceManager = pDeviceManagerProvider;
        mEventHandler = pEventHandler;
    }

    /**
     * 设置Event Handler.
     * 
     * @param pEventHandler 事件处理器.
     */
    public void setEventHandler(IEventHandler pEventHandler) {
        mEventHandler = pEventHandler;
    }

    /**
     * 获取事件处理器.
     * 
     * @return 事件处理器.
     */
    public IEventHandler getEventHandler() {
        return mEventHandler;
    }

    /**
     * 设置Device Manager.
     * 
     * @param pManager Device Manager.
     */
    public void setDeviceManager(BaseDeviceManagerProvider pManager) {
        mDeviceManager = pManager;
    }

    /**
     * 获取游戏手柄管理器.
     * 
     * @return 游戏手柄管理器.
     */
    public BaseDeviceManagerProvider getDeviceManager() {
        return mDeviceManager;
    }

    /**
     * 设置事件模式.
     * 
     * @param pMode 事件模式.
     */
    public void setEventMode(int pMode) {
        // The field starts at 0, which is EVENT_MODE_SYSTEM. Until another mode is set,
        // convertKeyCode therefore applies the system-mode remap.
        mEventMode = pMode;
    }

    /**
     * 获取事件模式.
     * 
     * @return 事件模式.
     */
    public int getEventMode() {
        return mEventMode;
    }

    /**
     * 查询事件处理器是否启用Key事件转换. 默认值是<code>true</code>.
     * 
     * @return 是否启用Key事件转换.
     */
    public boolean isConvertKeyEnable() {
        return mConvertKeyEnable;
    }

    /**
     * 设置是否启用Key事件转换.
     * 
     * @param pEnable 是否启用Key事件转换.
     */
    public void setConvertKeyEnable(boolean pEnable) {
        // When false, onKeyEvent forwards the key without converting it. The ESCAPE-to-BACK rule
        // for remotes used as game pads is skipped as well.
        mConvertKeyEnable = pEnable;
    }

    /**
     * 查询Motion转Key是否开启.
     * 
     * @return Motion转Key是否开启.
     */
    public boolean isConvertMotion2KeyEnable() {
        return mConvertMotion2KeyEnable;
    }

    /**
     * 设置Motion转Key是否开启.
     * 
     * @param pEnable Motion转Key是否开启.
     */
    public void setConvertMotion2KeyEnable(boolean pEnable) {
        // Chooses which branch onMotionEvent takes: a KOMotionEvent, or a synthesized key down/up
        // pair.
        mConvertMotion2KeyEnable = pEnable;
    }

    /**
     * 处理KEY事件分发. 必要时查找或发现触发该事件的手柄, 并按手柄转换键值.
     * 
     * @param pDeviceId 该事件所属设备的编号
     * @param pDescriptor 该事件所属设备的描述信息.
     * @param pKeyAction 动作类型 (0: Down 1: Up).
     * @param pKeyCode 事件KEY VALUE.
     * @param pRepeatCount 重复次数.
     * @return 是否处理成功.
     */
    protected boolean onKeyEvent(int pDeviceId, String pDescriptor, int pKeyAction, int pKeyCode, int pRepeatCount) {
        // Lookup order: the pad already registered for this id, then findCorrectGamePad, then the
        // discoverNewGamePad hook. Keys that KOKeyCodes reports as ignored skip the last two
        // steps.
        GamePad gamePad = mDeviceManager.getGamePad(pDeviceId);
        if (!KOKeyCodes.isIgnoredKeyCode(pKeyCode) && gamePad == null) {
            gamePad = findCorrectGamePad(pDeviceId, pDescriptor);
            if (gamePad == null && discoverNewGamePad(pDeviceId, pDescriptor, pKeyAction, pKeyCode)) {
                gamePad = mDeviceManager.getGamePad(pDeviceId);
            }
        }
        if (gamePad != null) {
            // The flag is set before the mode check, so unsupported pads also count as having
            // fired. findCorrectGamePad uses this flag to decide which same-descriptor pads stay
            // in the sure list.
            gamePad.hasFiredEvent = true;
            if (!gamePad.isModeSupported) {
                // The key is swallowed: it is reported as handled, yet the handler never sees it
                // and it is not recorded.
                return true;
            }
        }
        LOG.d("onKeyEvent:" + pKeyCode + ", gamePad: " + gamePad);
        LOG.d("mEventHandler:" + this.mEventHandler + ", mConvertKeyEnable: " + mConvertKeyEnable);
        // By this point gamePad is either null or supported, so in practice only a missing handler
        // leads to false. Keys with no resolved pad are forwarded unconverted and unfiltered.
        if ((gamePad == null || gamePad.isModeSupported) && mEventHandler != null) {
            KOKeyEvent koe = new KOKeyEvent(pKeyAction, pKeyCode, gamePad);
            koe.originalCode = pKeyCode;
            koe.repeatCount = pRepeatCount;
            if (null != gamePad) {
                if (mConvertKeyEnable) {
                    // Remotes used as game pads send ESCAPE, which is forwarded as BACK without
                    // passing through convertKeyCode. Because the code now differs from the
                    // original, the quick-repeat filter below does not apply.
                    if (pKeyCode == KeyEvent.KEYCODE_ESCAPE && gamePad.isRemoteCtrlAsGamePad()) {
                        koe.code = KeyEvent.KEYCODE_BACK;
                    } else {
                        koe.code = convertKeyCode(gamePad, pKeyCode);
                    }
                }

                // 未经转换的非虚拟、非Xbox手柄按键, 在短时间内重复时忽略
                if (!gamePad.isVirtual && koe.code == koe.originalCode && !GamePad.isXboxMode(gamePad.name)) {
                    // By default only BACK, MENU and DPAD_CENTER are dropped, and only as a
                    // key-down, so a tap's own up always passes. For example, an unconverted key
                    // at 1000 ms followed by BACK at 1060 ms gives 60 < 100, so BACK is dropped
                    // and reported handled. A dropped key does not restart the window.
                    int[] ignoredKeyCodes = getIgnoreKeyCodes();
                    long nowMils = System.currentTimeMillis();
                    if (ignoredKeyCodes != null) {
                        for (int ignoredCode : ignoredKeyCodes) {
                            if (ignoredCode == koe.code) {
                                if (pKeyAction == KeyEvent.ACTION_DOWN && nowMils - mLastKeyDownTimeInMills < 100) {
                                    LOG.i("IgnoredKeyCode:" + koe.code);
                                    return true;
                                }
                            }
                        }
                    }
                    // Updated after each key that passes the filter, whether down or up. The field
                    // is static, so the window is shared by all pads and all delivery instances.
                    mLastKeyDownTimeInMills = System.currentTimeMillis();
                }
            }
            // Recorded with the uptime clock, while the filter above uses wall-clock time.
            mLimitedRecordQueue.push(new KOKeyEventWrapper(koe, SystemClock.uptimeMillis()));
            return mEventHandler.handleKOKeyEvent(koe);
        }
        return false;
    }

    /**
     * 处理Motion事件分发.
     * 
     * @param pDeviceId 该事件所属设备的编号
     * @param pDescriptor 该事件所属设备的描述信息.
     * @param pX Motion的X坐标.
     * @param pY Motion的Y坐标.
     * @return 是否处理成功.
     */
    protected boolean onMotionEvent(int pDeviceId, String pDescriptor, float pX, float pY,
            SparseArray<Float> pAxisValues) {
        // Unlike onKeyEvent, motion always goes through findCorrectGamePad, so a suspected pad can
        // be promoted by motion alone.
        GamePad gamePad = findCorrectGamePad(pDeviceId, pDescriptor);
        if (null != gamePad) {
            gamePad.hasFiredEvent = true;
            if (!gamePad.isModeSupported) {
                LOG.w(" onMotionEvent: " + gamePad.name + "'s mode is unspported, deviceId = " + pDeviceId);
                return true;
            }
        }
        if ((gamePad == null || gamePad.isModeSupported) && mEventHandler != null) {
            if (!mConvertMotion2KeyEnable) {
                // Invalid coordinates are replaced by 0,0 and still forwarded, not dropped.
                if (!MotionEventUtils.isValid(pX, pY)) {
                    pX = 0.0f;
                    pY = 0.0f;
                }
                KOMotionEvent koe = new KOMotionEvent(gamePad, pX, pY);
                if (null != pAxisValues) {
                    koe.setAxisValue(pAxisValues);
                }
                return mEventHandler.handleKOMotionEvent(koe);
            } else {
                // Hat axes are only consulted when both stick coordinates are exactly zero.
                if (pX == 0.0f && pY == 0.0f && null != pAxisValues) {
                    // A pad without hat axes reads as a centred hat.
                    pX = pAxisValues.get(MotionEvent.AXIS_HAT_X, 0f);
                    pY = pAxisValues.get(MotionEvent.AXIS_HAT_Y, 0f);
                    LOG.d("pX, pY value from HAT_X, HAT_Y");
                }
                // Values that MotionEventUtils rejects fall through to return false, with no event
                // sent.
                if (MotionEventUtils.isValidValue(pX, pY)) {
                    int keyCode = MotionEventUtils.convertMotion2KeyCode(pX, pY);
                    // Discovery is attempted as if the converted key had been pressed down.
                    if (null == gamePad && discoverNewGamePad(pDeviceId, pDescriptor, KeyEvent.ACTION_DOWN, keyCode)) {
                        gamePad = mDeviceManager.getGamePad(pDeviceId);
                    }
                    LOG.d("ConvertMotion2Key: " + keyCode + ", x =" + pX + ", y = " + pY);
                    // This bypasses onKeyEvent, so there is no key-map conversion, no quick-repeat
                    // filter and no queue record.
                    return handleMotion2KeyCode(gamePad, keyCode);
                }
            }
        }
        return false;
    }

    /**
     * 处理将Motion转换成Key事件.
     * 
     * @param gamePad 触发该事件的游戏手柄.
     * @param pKeyCodeAfterConverted: 转换后的键值.
     * @return 处理结果： true,成功.
     */
    protected boolean handleMotion2KeyCode(GamePad gamePad, int pKeyCodeAfterConverted) {
        // Each call emits a complete press, down then up. The result of the down is ignored, and
        // mEventHandler must be non-null, which onMotionEvent ensures before calling.
        KOKeyEvent downEvent = new KOKeyEvent(KeyEvent.ACTION_DOWN, pKeyCodeAfterConverted, gamePad);
        KOKeyEvent upEvent = new KOKeyEvent(KeyEvent.ACTION_UP, pKeyCodeAfterConverted, gamePad);
        mEventHandler.handleKOKeyEvent(downEvent);
        return mEventHandler.handleKOKeyEvent(upEvent);
    }

    /**
     * 获取正确的GamePad实例.
     * 
     * @param pDeviceId 该事件所属设备的编号
     * @param pDescriptor 该事件所属设备的描述信息.
     * @return 匹配到的GamePad设备.
     */
    protected GamePad findCorrectGamePad(int pDeviceId, String pDescriptor) {
        // Extra matching happens only when no pad is registered under this id and a descriptor is
        // present. Otherwise the result is the direct lookup or null.
        GamePad gamePad = mDeviceManager.getGamePad(pDeviceId);
        if (gamePad == null && !TextUtils.isEmpty(pDescriptor)) {
            if (GamePad.isRemoteCtrlAsGamePad(pDescriptor)) {
                // 遥控器作为手柄时, 将事件归属于关联的设备(设备编号 + 2).
                int associatedDeviceId = pDeviceId + 2;
                // This path does no suspected-list promotion. For example, an event from device 5
                // is attributed to the pad registered as 7.
                gamePad = mDeviceManager.getGamePad(associatedDeviceId);
            } else {
                gamePad = mDeviceManager.getSuspectedGamePad(pDescriptor, pDeviceId);
                // A suspected pad in an unsupported mode is returned as is and stays suspected.
                if (null != gamePad && gamePad.isModeSupported) {
                    // 收到疑似设备的手柄事件后，将与其描述相同且未触发过事件的手柄移至疑似列表
					List<GamePad> padListWithSameDesc = mDeviceManager.getGamePads(pDescriptor);
                    // Suppose two pads share a descriptor and only one has ever sent input. The
                    // idle one is demoted to the suspected list before the pad found here is
                    // promoted.
                    if (padListWithSameDesc != null && padListWithSameDesc.size() > 0) {
                        for (GamePad spg : padListWithSameDesc) {
                            if (!spg.hasFiredEvent) {
                                mDeviceManager.moveGamePad2SuspectedList(spg);
                                LOG.d("moveGamePad2SuspectedList: deviceId=" + spg.deviceId + " name=" + spg.name);
                            }
                        }
                    }

                    // 将确认的游戏手柄更新至确认游戏手柄列表.
                    mDeviceManager.moveGamePad2SureList(gamePad);
                    LOG.d("Adjust Suspected gamePad to sured list: deviceId=" + pDeviceId + " descriptor=" + pDescriptor);
                }
            }
        }
        return gamePad;
    }

    /**
     * 从手柄事件中发现新的手柄设备.
     * 
     * @param pDeviceId 该事件所属设备的编号
     * @param pDescriptor 该事件所属设备的描述信息.
     * @param pKeyAction 动作类型 (0: Down 1: Up).
     * @param pKeyCode 事件KEY VALUE.
     * @return 是否发现了新的手柄设备.
     */
    protected boolean discoverNewGamePad(int pDeviceId, String pDescriptor, int pKeyAction, int pKeyCode) {
        // Base behaviour finds nothing, so onKeyEvent and onMotionEvent only use pads already
        // known unless a subclass overrides this.
        return false;
    }

    /**
     * 转换Key事件.
     * 
     * @param pGamePad 触发该事件的游戏手柄.
     * @param pRawKeyCode 原始的KEY值.
     * @return 适应当前设备的KEY值.
     */
    protected int convertKeyCode(GamePad pGamePad, int pRawKeyCode) {
        // Steps run in order: Xbox BACK becomes SELECT, then the pad's key map is applied, then
        // the system-mode remap. For an Xbox BACK in system mode, the chain is BACK to SELECT;
        // SELECT has no system mapping, so the result is SELECT.
        int resultKeyCode = pRawKeyCode;
        LOG.d("convertKeyCode.");
        // xbox360系列手柄，back键是select，但回调上来的是back，统一特殊处理下
        if (GamePad.isXboxMode(pGamePad.name) && pRawKeyCode == KeyEvent.KEYCODE_BACK) {
            resultKeyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
            // The raw code is reassigned so that the key-map lookup below sees SELECT rather than
            // BACK.
            pRawKeyCode = KeyEvent.KEYCODE_BUTTON_SELECT; // 复用
            LOG.d("Xbox Mode: KEYCODE_BACK -> KEYCODE_BUTTON_SELECT");
        }
        // Virtual pads and pads with standard keys keep the raw code. A non-standard pad with no
        // key map also keeps it.
        if (!pGamePad.isVirtual && !pGamePad.haveStandardKeys) {
            KOKeyMap map = pGamePad.keyMapInfo;
            if (map != null) {
                resultKeyCode = map.getKOCode(pRawKeyCode);
            } else {
                LOG.w("No key map for this game pad: " + pGamePad);
            }
        } else {
            LOG.d(pGamePad.name + " have StandardKeys or is virtual, no need to to convert.");
        }

        LOG.d("mEventMode: " + mEventMode);
        // In the other modes, the key-mapped code is returned unchanged.
        if (mEventMode == EVENT_MODE_SYSTEM) {
            resultKeyCode = convertKeyInSystemMode(resultKeyCode);
        }
        return resultKeyCode;
    }

    /**
     * 系统模式, 需要将Key转化为系统预定义的键值.
     * 
     * @param resultKeyCode 转换的按键.
     * @return 如果可以转换, 则返回转换的按键.
     */
    public static int convertKeyInSystemMode(int resultKeyCode) {
        // Buttons A, B, R1 and L1 become DPAD_CENTER, BACK, BACK and MENU respectively, and other
        // codes pass through. Because the code then differs from the original, onKeyEvent's
        // quick-repeat filter never drops these converted keys.
        switch (resultKeyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                resultKeyCode = KeyEvent.KEYCODE_DPAD_CENTER;
                break;

            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_R1:
                resultKeyCode = KeyEvent.KEYCODE_BACK;
                break;

            case KeyEvent.KEYCODE_BUTTON_L1:
                resultKeyCode = KeyEvent.KEYCODE_MENU;
                break;

            default:
                break;
        }
        return resultKeyCode;
    }

    /**
     * Subclasses may override this. Returning null disables dropping, though onKeyEvent still
     * updates the shared timestamp.
     */
    protected int[] getIgnoreKeyCodes() {
        return IGNORE_KEY_CODES;
    }

    /**
     * 恢复时调用，子类视情况做一些操作.
     */
    public void resume() {
    }

    /**
     * 暂停时调用，子类视情况做一些操作.
     */
    public void pause() {
    }

    /**
     * 处理KEY事件分发.
     * 
     * @param pEventObj A InputEvent instance.
     * @return 是否分发成功.
     */
    public abstract boolean deliverKeyEvent(Object pEventObj);

    /**
     * 处理Motion事件分发.
     * 
     * @param pMotionEventObj A MotionEvent intance.
     * @return 是否分发成功.
     */
    public abstract boolean deliverMotionEvent(Object pMotionEventObj);
}
