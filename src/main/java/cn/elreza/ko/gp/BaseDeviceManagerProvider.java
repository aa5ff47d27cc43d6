/*
 * Tracks game pads in two pools: a confirmed set keyed by Android device id, held in a static
 * SparseArray shared by every provider instance, and a per-instance pool of suspected pads grouped
 * by identifier and then by device id. Subclasses supply device monitoring and the event delivery
 * object, and pads move between the pools through addGamePad, addSuspectedGamePad and the two move
 * methods. Adding a confirmed pad assigns a playerId, fills key-map data from a local lookup,
 * notifies listeners and, for non-virtual pads, starts an asynchronous key-map download whose
 * result reaches listeners again. Removals renumber playerIds in device-id order.
 */
package cn.elreza.ko.gp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.InputDevice;

import cn.elreza.ko.gp.event.BaseEventDelivery;
import cn.elreza.ko.gp.event.IEventHandler;
import cn.elreza.ko.gp.keymapping.KeyMappingManager;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.GamePadInfo;
import cn.elreza.ko.gp.vo.KOKeyMap;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.net.Response;
import cn.elreza.ko.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseDeviceManagerProvider {

    private static final Logger LOG = Logger.getLogger(BaseDeviceManagerProvider.class);

    /**
     * 康佳渠道名
     */
    public static final String CHANNEL_KONKA = "Konka";

    /**
     * 内置手柄的描述符列表
     */
    public static final String[] GamePhoneDescriptors = new String[] {
            "4c25a46f06f071ad0d152d0653af8ffc1dfa741d",
            "3acebdda401cd836c2cb621b464e3901ef02a5a8",
            "69452d5c3b54ce0558e2120108b38547af2e72f4",
    };

    /**
     * 可用的手柄描述符列表
     */
    public static final String[] avaliableDeviceDescripter = new String[] {
            "ddfb717d907e8defcc82f81ba273111db984c56a",
    };

    /**
     * M8专用手柄
     */
    public static final String[] CUIGI_M8_DISCRIPTOR = new String[]{"166d3e3082bfb50cd66e585d1647d66ad423722d"};

    protected Context mContext;
    protected BaseEventDelivery mEventDelivery; // 事件的接收和转发分发器
    /**
     * Holds name prefixes for isGamePadInFilterList and exact names for filterInvalidGamePads;
     * getFilterList hands out this same list, not a copy.
     */
    protected List<String> mFilterList = new ArrayList<String>(); // 过滤的列表
    /**
     * Created on the first registration, so every notify path checks it for null before looping.
     */
    private List<OnGamePadChangeListener> mOnChangeListeners;

    /**
     * Outer key is the pad identifier and inner key the device id; a pad with the same identifier
     * and device id replaces the earlier entry.
     */
    private HashMap<String, SparseArray<GamePad>> mSuspectedGamePads = new HashMap<String, SparseArray<GamePad>>();
    /**
     * Static, so every provider instance reads and changes the same confirmed pads; clearing it
     * through one provider empties it for all of them.
     */
    private static SparseArray<GamePad> mGamePadSparseArray = new SparseArray<GamePad>(); // 确定的手柄容器

    public BaseDeviceManagerProvider(Context pCtx) {
        mContext = pCtx;
        // Java runs this subclass override before the subclass's own field initializers, so
        // onCreateEventDelivery must not rely on subclass fields.
        mEventDelivery = onCreateEventDelivery();
    }

    public Context getContext() {
        return mContext;
    }

    public abstract void startMonitor();

    public abstract void stopMonitor();

    public abstract BaseEventDelivery onCreateEventDelivery();

    public void resume() {
        if (mEventDelivery != null) {
            mEventDelivery.resume();
        }
    }

    public void pause() {
        if (mEventDelivery != null) {
            mEventDelivery.pause();
        }
    }

    public List<String> getFilterList() {
        return mFilterList;
    }

    /**
     * Replaces the whole list rather than appending; a null array throws from Arrays.asList after
     * the old entries are already cleared.
     */
    public void setFilterList(String[] pFilterNameArray) {
        mFilterList.clear();
        mFilterList.addAll(Arrays.asList(pFilterNameArray));
    }

    /**
     * Duplicates are not checked, so a listener registered twice receives every callback twice.
     */
    public void registerOnChangeListener(OnGamePadChangeListener pListener) {
        if (mOnChangeListeners == null) {
            mOnChangeListeners = new ArrayList<OnGamePadChangeListener>();
        }
        mOnChangeListeners.add(pListener);
    }

    public void unregisterOnChangeListener(OnGamePadChangeListener pListener) {
        if (mOnChangeListeners != null) {
            mOnChangeListeners.remove(pListener);
        }
    }

    /**
     * Hands this provider's listeners, event handler and event mode to pProvider; with
     * pNeedClearSelf this provider also drops its listeners and its delivery's handler, which
     * happens even when pProvider has no delivery.
     */
    public void copyListenerAndEventHandler(BaseDeviceManagerProvider pProvider, boolean pNeedClearSelf) {
        if (pProvider == null)
            return;

        if (mOnChangeListeners != null) {
            int length = mOnChangeListeners.size();

            for (int i = 0; i < length; i++) {
                // A failure while registering one listener is swallowed so the remaining listeners
                // are still copied.
                try {
                    OnGamePadChangeListener listener = mOnChangeListeners.get(i);
                    if (listener != null) {
                        pProvider.registerOnChangeListener(listener);
                    }
                }
                catch (Exception e) {

                }
            }

            if (pNeedClearSelf) {
                mOnChangeListeners.clear();
            }
        }

        if (mEventDelivery != null) {
            IEventHandler eventHandler = mEventDelivery.getEventHandler();

            BaseEventDelivery delivery = pProvider.getEventDelivery();
            if (delivery != null) {
                if (mEventDelivery != null) {
                    delivery.setEventHandler(eventHandler);
                }
                delivery.setEventMode(mEventDelivery.getEventMode());
            }

            if (pNeedClearSelf) {
                mEventDelivery.setEventHandler(null);
            }
        }
    }

    /**
     * 将手柄添加到确定的手柄容器中。
     * @param pPad 需要添加的手柄
     * @return true表示手柄被添加进容器，false表示手柄已存在（未插入）
     */
    public boolean addGamePad(GamePad pPad) {
        boolean result = false;

        // A device id already present leaves the stored pad untouched and fires no callback; pPad
        // must not be null because its deviceId is read here.
        if (mGamePadSparseArray.indexOfKey(pPad.deviceId) < 0) {
            // The new pad takes the current count as its playerId: with two pads held it becomes
            // player 2.
            pPad.playerId = mGamePadSparseArray.size();
            mGamePadSparseArray.put(pPad.deviceId, pPad);
            result = true;

            // Runs after the put, so listeners and the key-map lookup already see the pad inside
            // the container.
            onGamePadAdded(pPad);
        }

        return result;
    }

    /**
     * 更新手柄，以pPad替换容器中相同deviceId的手柄对象
     * @param pPad 所需更新的手柄对象，原添加的手柄对象，不一定是这个pPad对象
     */
    public void updateGamePad(GamePad pPad) {
        if (pPad != null) {
            // Inserts or replaces under deviceId without assigning a playerId or notifying
            // listeners.
            mGamePadSparseArray.put(pPad.deviceId, pPad);
        }
    }

    /**
     * 将手柄添加到可疑的GamePad中
     * @param pPad 手柄对象
     */
    public void addSuspectedGamePad(GamePad pPad) {
        // Pads with a null or empty identifier are ignored and trigger no callback.
        if (pPad != null && !TextUtils.isEmpty(pPad.getIdentifier())) {
            SparseArray<GamePad> gpArray = mSuspectedGamePads.get(pPad.getIdentifier());
            if (gpArray == null) {
                gpArray = new SparseArray<GamePad>();
                mSuspectedGamePads.put(pPad.getIdentifier(), gpArray);
            }

            gpArray.put(pPad.deviceId, pPad);
            LOG.d("SuspectedGamePad is added: " + pPad);

            // Listeners receive every suspected pad that shares this identifier, not only the one
            // just added.
            onGamePadSuspected(pPad.getIdentifier());
        }
    }

    /**
     * 在可疑的gamepad里面，获取指定description+pDeviceId的手柄对象。
     */
    public GamePad getSuspectedGamePad(String pDescriptor, int pDeviceId) {
        GamePad result = null;

        // An unknown descriptor yields null, the same result as a known descriptor without this
        // device id.
        SparseArray<GamePad> gpArray = mSuspectedGamePads.get(pDescriptor);
        if (gpArray != null) {
            result = gpArray.get(pDeviceId);
        }

        return result;
    }

    /**
     * 根据指定的description，获取可疑的gamepad的列表
     */
    public List<GamePad> getSuspectedGamePadList(String pDescriptor) {
        List<GamePad> resultList = new ArrayList<GamePad>();

        SparseArray<GamePad> gpArray = mSuspectedGamePads.get(pDescriptor);
        if (gpArray != null) {
            int size = gpArray.size();

            // SparseArray iterates in ascending key order, so the list is ordered by device id.
            for (int index = 0; index < size; index++) {
                resultList.add(gpArray.valueAt(index));
            }
        }

        return resultList;
    }

    /**
     * 获取全部可疑的手柄列表
     */
    public List<GamePad> getSuspectedGamePadList() {
        List<GamePad> resultList = new ArrayList<GamePad>();

        Collection<SparseArray<GamePad>> collection = mSuspectedGamePads.values();
        // The outer HashMap gives no fixed order between identifiers; within one identifier pads
        // come in device-id order.
        for (SparseArray<GamePad> gpArray : collection) {
            if (gpArray != null) {
                int size = gpArray.size();

                for (int index = 0; index < size; index++) {
                    resultList.add(gpArray.valueAt(index));
                }
            }
        }

        return resultList;
    }

    /**
     * 将手柄从可疑列表移除
     */
    public void removeGamePadFromSuspectedList(String pDescriptor, int pDeviceId) {
        SparseArray<GamePad> gpArray = mSuspectedGamePads.get(pDescriptor);
        if (gpArray != null) {
            // Listeners are notified only when a pad was actually removed; an emptied inner array
            // stays in the map and later yields an empty list.
            if (gpArray.indexOfKey(pDeviceId) >= 0) {
                gpArray.remove(pDeviceId);

                onGamePadChanged();

                LOG.d("removeGamePadFromSuspectedList: " + pDescriptor + ", pDeviceId= " + pDeviceId);
            }
        }
    }

    /**
     * 将手柄从可疑列表移除
     */
    public void removeGamePadFromSuspectedList(int pDeviceId) {
        Set<Map.Entry<String, SparseArray<GamePad>>> entries = mSuspectedGamePads.entrySet();

        for (Map.Entry<String, SparseArray<GamePad>> entry : entries) {
            SparseArray<GamePad> gpArray = entry.getValue();
            String descriptor = entry.getKey();

            if (gpArray != null) {
                if (gpArray.indexOfKey(pDeviceId) >= 0) {
                    gpArray.remove(pDeviceId);

                    onGamePadChanged();

                    LOG.d("removeGamePadFromSuspectedList: " + descriptor + ", pDeviceId= " + pDeviceId);
                    // Stops at the first identifier holding this device id, so at most one
                    // suspected entry is removed per call.
                    break;
                }
            }
        }
    }

    /**
     * 将可疑的手柄从可疑手柄池中移除，并且加入到确定的手柄所在的池
     */
    public void moveGamePad2SureList(GamePad pPad) {
        // When the pad is already confirmed, addGamePad changes nothing, but the pad is still
        // taken out of the suspected pool.
        addGamePad(pPad);
        removeGamePadFromSuspectedList(pPad.getIdentifier(), pPad.deviceId);

        LOG.d("moveGamePad2SureList: " + pPad.deviceId + ", name= " + pPad.name);
    }

    /**
     * 将确实的手柄从确实手柄池中移除，并且加入到可疑的手柄池中
     */
    public void moveGamePad2SuspectedList(GamePad pPad) {
        // Removal skips the removal callback; the remaining confirmed pads are still renumbered. A
        // pad with an empty identifier leaves the confirmed pool without entering the suspected
        // one.
        addSuspectedGamePad(pPad);
        removeGamePad(pPad, false);

        LOG.d("moveGamePad2SuspectedList: " + pPad.deviceId + ", name= " + pPad.name);
    }

    /**
     * 根据唯一的android device id，获取到gamepad对象。
     * @param pDeviceId android device id
     * @return 返回获取到的gamepad对象，null表示未找到该手柄.
     */
    public GamePad getGamePad(int pDeviceId) {
        return mGamePadSparseArray.get(pDeviceId);
    }

    /**
     * 获取指定标识符的手柄列表
     * @param pIdentifier 手柄的唯一标识响
     * @return 返回获取到的手柄list列表
     */
    public List<GamePad> getGamePads(String pIdentifier) {
        List<GamePad> resultList = new ArrayList<GamePad>();

        int size = mGamePadSparseArray.size();
        // An empty or null identifier returns an empty list instead of matching pads that also
        // lack an identifier.
        if (!TextUtils.isEmpty(pIdentifier)) {
            for (int index = 0; index < size; index++) {
                GamePad pad = mGamePadSparseArray.valueAt(index);
                if (pIdentifier.equals(pad.getIdentifier())) {
                    resultList.add(pad);
                }
            }
        }

        return resultList;
    }

    /**
     * 获取到全部的container中的GamePad对象。
     * @return not null
     */
    public List<GamePad> getGamePadList() {
        List<GamePad> resultList = new ArrayList<GamePad>();

        int count = mGamePadSparseArray.size();
        for (int i = 0; i < count; i++) {
            resultList.add(mGamePadSparseArray.valueAt(i));
        }

        // Ordering comes from GamePad's own compareTo, not from device id or playerId.
        Collections.sort(resultList);

        return resultList;
    }

    /**
     * 获取手柄数量
     */
    public int getGamePadCount() {
        return mGamePadSparseArray.size();
    }

    /**
     * 将一个gamepad从container中移除。
     * @param pDeviceId 被移除的gamepad的id
     */
    public void removeGamePad(int pDeviceId) {
        GamePad pad =getGamePad(pDeviceId);
        if (pad != null) {
            // Removes by key and always notifies listeners, unlike the GamePad overload whose
            // notification is optional.
            mGamePadSparseArray.remove(pDeviceId);
            onGamePadRemoved(pad, true);
        }
    }

    public int removeGamePad(GamePad pPad, boolean pNeedNotify) {
        int removedKey = 0;
        if (pPad != null) {
            // SparseArray.indexOfValue compares with ==, so only this exact object is found; an
            // equal copy stored under the same id is not removed.
            int index = mGamePadSparseArray.indexOfValue(pPad);
            if (index >=0) {
                removedKey = mGamePadSparseArray.keyAt(index);
                mGamePadSparseArray.removeAt(index);
                onGamePadRemoved(pPad, pNeedNotify);

                LOG.d("removeGamePad: identifier="
                        + pPad.getIdentifier() + ", name=" + pPad.name
                        + ", pNeedNotify = " + pNeedNotify);
            }
        }

        // Returns the device id the pad was stored under, or 0 when the pad is null or not held.
        return removedKey;
    }

    /**
     * 清除container (包含真实手柄和虚拟手柄）
     */
    public void clearGamePads() {
        // Neither clearing fires a callback and no playerIds need renumbering since nothing
        // remains.
        mGamePadSparseArray.clear();
        mSuspectedGamePads.clear();
        LOG.d("GamePadSparseArray[all] is cleared.");
    }

    /**
     * 清除真实手柄 (触屏虚拟手柄被保留下来）
     */
    public void clearPhysicalGamePads() {
        List<Integer> keys = new ArrayList<Integer>();

        // Keys are collected first and removed afterwards because removing while indexing would
        // shift later entries and skip some pads.
        for (int i = 0; i < mGamePadSparseArray.size(); i++) {
            GamePad gamepad = mGamePadSparseArray.valueAt(i);
            if ( !gamepad.isVirtual ) {
                keys.add(mGamePadSparseArray.keyAt(i));
            }
        }

        // No listener is notified. The remaining virtual pads are renumbered, so pads added
        // again by size take no playerId that one of them holds.
        for (int key : keys) {
            mGamePadSparseArray.remove(key);
        }
        resortPlayers();

        // Every suspected pad is dropped here, whether physical or virtual.
        mSuspectedGamePads.clear();

        LOG.d("GamePadSparseArray[Physical] is cleared.");
    }

    /**
     * 在确定的gamepad列表里面移除黑名单里面的gamepad对象
     */
    public void filterInvalidGamePads() {
        // Loops over a copied list so removals from the SparseArray do not disturb the iteration.
        List<GamePad> gamePads = getGamePadList();
        if (gamePads != null) {
            for (GamePad gamePad : gamePads) {
                for (String filtName : mFilterList) {
                    if (!TextUtils.isEmpty(filtName)) {
                        // Uses an exact name match, unlike the prefix match in
                        // isGamePadInFilterList; removed pads are neither renumbered nor reported
                        // to listeners.
                        if (filtName.equals(gamePad.name)) {
                            int index = mGamePadSparseArray.indexOfValue(gamePad);
                            if (index >= 0) {
                                mGamePadSparseArray.removeAt(index);
                                LOG.d(gamePad.name + " is filtered out!");
                            }
                        }
                    }
                }
            }
        }
    }



    public boolean isBuildInSpecificKeypad(InputDevice device) {
        boolean isInList = false;
        for (String descriptor : GamePhoneDescriptors) {
            // device must not be null; a descriptor from the list in any letter case counts as a
            // match.
            if (descriptor.equalsIgnoreCase(device.getDescriptor())) {
                isInList = true;
                break;
            }
        }
        return isInList;
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void refreshGamePads() {
    }

    public void saveInstanceStates(Bundle pOutStates) {
    }

    public void restoreInstanceStates(Bundle pSavedInstanceStates) {
    }

    /**
     * 这个方法判断手柄是不是需要过滤
     */
    public boolean isGamePadInFilterList(String pName, String pDescripter) {
        boolean isNeed2Skip = false;
        // A null or empty name is always filtered.
        if (TextUtils.isEmpty(pName)) {
            isNeed2Skip = true;
        } else {
            // For one specific device name on the CHANNEL_KONKA channel, the name is kept without
            // looking at the filter list.
            if ("Broadcom Bluetooth HID".equalsIgnoreCase(pName)
                    && CHANNEL_KONKA.equalsIgnoreCase(AppUtils.getUmengChannel(mContext))) {
                // 在康佳的机子上，将这个不过滤
                isNeed2Skip = false;
            } else {
                for (String filter : this.getFilterList()) {
                    // Prefix matching: a filter entry equal to an empty string would match every
                    // non-empty name.
                    if (pName.startsWith(filter)) {
                        isNeed2Skip = true;
                        break;
                    }
                }
            }
        }

        return isNeed2Skip;
    }

    protected void onGamePadAdded(GamePad pPad) {
        // The local lookup runs first so listeners below already see any cached key map; a null
        // result leaves keyMapInfo as it was.
        KOKeyMap keyMap = KeyMappingManager.findKeyMapLocal(mContext, pPad.getIdentifier());

        fillGamePadInfo(pPad, keyMap);

        if (mOnChangeListeners != null && !mOnChangeListeners.isEmpty()) {
            for (OnGamePadChangeListener onChangeListener : mOnChangeListeners) {
                onChangeListener.onGamePadAdded(pPad);
            }
        }

        if (!pPad.isVirtual) {
            // Virtual pads skip the download and never receive onGamePadKeyMapChanged from this
            // path.
            findKeyMap(pPad); // 异步，补全KeyMapInfo和标准手柄信息
        }
    }

    private void findKeyMap(final GamePad pPad) {

        // A pad that already has key-map data skips the download and reports that data to
        // listeners at once.
        if (pPad.keyMapInfo == null) {
            pPad.isDownloadingKeyMapInfo = true;

            KeyMappingManager.downloadKeyMapAsync(mContext, pPad
                    .getIdentifier(), pPad.name, new KeyMappingManager.DownloadKeyMapCallback(
                    mContext) {
                @Override
                public void onResponseSucceed(Response<KOKeyMap> result) {
                    super.onResponseSucceed(result);

                    LOG.d("Resp from downloadKeyMapAsync: " + result.dataJson);

                    KOKeyMap resultKeyMap = result.data;
                    if (resultKeyMap != null) {
                        // A null map from a successful response leaves the pad's name fields
                        // alone, but the next call still clears keyMapInfo to null.
                        fillGamePadInfo(pPad, resultKeyMap);
                        LOG.d("downloadKeyMapAsync succeed: " + pPad.name);
                        LOG.d("downloadKeyMapAsync succeed: " + resultKeyMap);
                    }

                    pPad.isDownloadingKeyMapInfo = false;

                    onGamePadKeyMapChanged(pPad, resultKeyMap);
                }

                @Override
                public void onResponseFailure(Response<KOKeyMap> pResult) {
                    super.onResponseFailure(pResult);

                    LOG.w("downloadKeyMapAsync failed, code= " + pResult.code);

                    // A failed download also clears keyMapInfo and tells listeners, so they see
                    // the key map change to null.
                    pPad.isDownloadingKeyMapInfo = false;

                    onGamePadKeyMapChanged(pPad, null);
                }

                @Override
                public void afterResponseEnd() {
                    super.afterResponseEnd();

                    // Clears the flag again in this end hook, so it does not stay set even when
                    // neither result callback above runs.
                    pPad.isDownloadingKeyMapInfo = false;
                }
            });
        }
        else {
            onGamePadKeyMapChanged(pPad, pPad.keyMapInfo);
        }
    }

    /**
     * 填充手柄中自带的keyMapInfo信息。
     * 从本地数据库读取出来的，或者是远程手柄信息数据库下载下来的
     * @param pPad 被填充的手柄对象
     * @param pKeyMap 用于填充的keyMapInfo的信息。被填充的或者被保存到手柄本身
     */
    protected void fillGamePadInfo(GamePad pPad, KOKeyMap pKeyMap) {
        if (pPad != null && pKeyMap != null) {
            // Both arguments must be non-null, otherwise the pad keeps its current fields.
            pPad.keyMapInfo = pKeyMap;

            if (pKeyMap.fitGamePad != null) {
                pPad.brandName = pKeyMap.fitGamePad.brandName;
                pPad.label = pKeyMap.fitGamePad.label;
                pPad.name = pKeyMap.fitGamePad.name;

                // standardOnPlatform 为按平台的位标志
                switch (pPad.fromPlatform) {
                    case GamePadInfo.PLATFORM_ANDROID:
                        // Bit 0 marks standard keys for Android and bit 1 for the other listed
                        // platform: with standardOnPlatform 2 an Android pad gets false and a pad
                        // of the second platform gets true. Other platforms keep their current
                        // value.
                        pPad.haveStandardKeys = ((pKeyMap.fitGamePad.standardOnPlatform & 1) == 1);
                        break;
                    case GamePadInfo.PLATFORM_ALI_YUNOS:
                        pPad.haveStandardKeys = ((pKeyMap.fitGamePad.standardOnPlatform & 2) == 2);
                        break;
                }
            }
        }
    }

    protected void onGamePadRemoved(GamePad pPad, boolean pNeedNotify) {
        if (pPad != null) {
            // 将手柄从容器中移除之后，重新对所有手柄的playerId编号。
            resortPlayers();

            if (mOnChangeListeners != null && !mOnChangeListeners.isEmpty()) {
                if (pNeedNotify) {
                    for (OnGamePadChangeListener onChangeListener : mOnChangeListeners) {
                        onChangeListener.onGamePadRemoved(pPad);
                    }
                }
            }
        }
    }

    /**
     * 对players重新编号
     */
    private void resortPlayers() {
        // Numbers pads by ascending device id: with ids 5, 9 and 12 they become players 0, 1 and
        // 2, and after removing 9 the pads 5 and 12 become 0 and 1.
        int count = mGamePadSparseArray.size();
        for (int i = 0; i < count; i++) {
            GamePad gamePad = mGamePadSparseArray.valueAt(i);
            if (gamePad != null) {
                gamePad.playerId = i;
            }
        }
    }

    protected void onGamePadSuspected(String pDescriptor) {
        if (mOnChangeListeners != null && !mOnChangeListeners.isEmpty()) {
            List<GamePad> suspectedList = getSuspectedGamePadList(pDescriptor);
            for (OnGamePadChangeListener onChangeListener : mOnChangeListeners) {
                onChangeListener.onSuspectedGamePadFound(suspectedList);
            }
        }
    }

    public void onGamePadKeyMapChanged(GamePad pTargetPad, KOKeyMap pMap) {
        // Overwrites keyMapInfo even with null, discarding any map filled earlier; pTargetPad must
        // not be null.
        pTargetPad.keyMapInfo = pMap;
        if (mOnChangeListeners != null && !mOnChangeListeners.isEmpty()) {
            for (OnGamePadChangeListener onChangeListener : mOnChangeListeners) {
                onChangeListener.onGamePadKeyMapChanged(pTargetPad);
            }
        }
    }

    /**
     * Carries no pad argument, so listeners have to query the provider to learn what changed.
     */
    protected void onGamePadChanged() {
        if (mOnChangeListeners != null && !mOnChangeListeners.isEmpty()) {
            for (OnGamePadChangeListener onChangeListener : mOnChangeListeners) {
                onChangeListener.onGamePadChanged();
            }
        }
    }

    public BaseEventDelivery getEventDelivery() {
        return mEventDelivery;
    }
}
