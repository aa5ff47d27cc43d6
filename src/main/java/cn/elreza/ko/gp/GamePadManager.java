/*
 * Keeps one shared game-pad manager that fronts a physical-pad provider and a virtual-pad
 * provider, forwarding most calls to them after a null check. startMonitor must run first: it
 * loads built-in key maps, picks the physical provider by id and platform level, applies a
 * device-name filter list, schedules a server fetch of that list in the main process, and creates
 * the virtual provider once. Before startMonitor or after stopMonitor, most forwarding methods
 * return null, false or 0, or do nothing. Event handlers live on one stack shared by both
 * providers, and the top of that stack is the active handler after any unregister.
 */
package cn.elreza.ko.gp;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.elreza.gamepad.net.GPServer;
import cn.elreza.ko.gp.event.BaseEventDelivery;
import cn.elreza.ko.gp.event.IEventHandler;
import cn.elreza.ko.gp.event.VirtualGamePadEventDelivery;
import cn.elreza.ko.gp.keymapping.KeyMappingManager;
import cn.elreza.ko.gp.misc.ApiPaths;
import cn.elreza.ko.gp.net.KoGamePadRequest;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.gp.vo.GamePadInfo;
import cn.elreza.ko.gp.vo.KOKeyMap;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.net.KORequest;
import cn.elreza.ko.net.KORequestWorker;
import cn.elreza.ko.net.Response;
import cn.elreza.ko.net.SimpleRequestCallback;
import cn.elreza.ko.util.AppUtils;
import cn.elreza.ko.util.AssetUtils;
import cn.elreza.ko.util.NetworkUtils;
import cn.elreza.ko.util.SharedPreferenceUtils;
import cn.elreza.ko.util.VersionUtils;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Stack;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class GamePadManager {
    private static final Logger LOG = Logger.getLogger(GamePadManager.class);
    /**
     * Physical-pad provider. It is replaced on each startMonitor and set to null by stopMonitor,
     * which is why every caller checks it for null.
     */
    private BaseDeviceManagerProvider mDeviceManagerProvider;
    private static GamePadManager mInstance;
    /**
     * Defaults to true. When false, startMonitor still builds both providers but does not start
     * them, so it has to be set before startMonitor to matter.
     */
    private boolean isNeedStartMonitor = true;
    private VirtualGamePadManagerProvider mVirtualGPManagerProvider;
    /**
     * Callers pass these to setEventMode, which hands them unchanged to both cached deliveries.
     */
    public  static final int EVENT_MODE_SYSTEM = 0;
    public  static final int EVENT_MODE_GAME   = 1;
    public  static final int EVENT_MODE_MAPPING = 2;
    /**
     * Provider ids for startMonitor(Context, int). Any other id leaves no physical provider.
     */
    public  static final int PROVIDER_ANDROID = 0;
    public  static final int PROVIDER_ALIBABA = 1;
    /**
     * Last-resort name filter, used only when the stored filter JSON is empty after the asset
     * copy; its JSON form is then stored.
     */
    public static final String[] GAME_PAD_NAME_FILTER = new String[]{"alitv","MELE MELE R5", "meleinput", "FlydigiKeyboard", "STB_Demo", "iflytekVkeyboard"};
    /**
     * Shared by physical and virtual registration. A handler is pushed only if absent, so
     * re-registering one does not move it to the top.
     */
    private Stack<IEventHandler> mEventHandlerList = new Stack<IEventHandler>();
    /**
     * Cached from the provider at startMonitor and used by setEventMode, whereas getEventDelivery
     * asks the provider on each call.
     */
    private BaseEventDelivery mEventDelivery;
    private VirtualGamePadEventDelivery mVirtualEventDelivery;
    public void setNeedStartMonitor(boolean pNeedStartMonitor){
        isNeedStartMonitor = pNeedStartMonitor;
    }
    private GamePadManager(){
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static GamePadManager getInstance(){
        if(mInstance == null){
            mInstance = new GamePadManager();
        }
        return mInstance;
    }

    public void startMonitor(Context pAppContext){
        startMonitor(pAppContext, PROVIDER_ANDROID);
    }

    public void startMonitor(Context pAppContext, int pProvider){
        LOG.d("startMonitor, provider = "+pProvider);
        if(pAppContext != null){
            // Runs on every startMonitor call, even when no physical provider was created. It runs
            // first, so pads found at start already find their built-in maps.
            loadBuiltInGamePadKeyMaps(pAppContext);
            // Any id other than the two constants leaves this null, and the assignment below then
            // clears the physical provider.
            BaseDeviceManagerProvider provider = null;
            switch (pProvider){
                case PROVIDER_ANDROID:
                    if(AppUtils.isJellyBeanUpperVersion()){
                        provider = new AndroidInputManagerProvider(pAppContext);
                    }else{
                        provider = new LowerJellyBeanDeviceManagerProvider(pAppContext);
                    }
                    break;
                case PROVIDER_ALIBABA:
                    provider = new AlibabaExDeviceManagerProvider(pAppContext);
                    break;
                default:
                    break;
            }
            // When a provider already exists, its listeners and handlers are copied to the new one
            // so registrations survive a restart. After stopMonitor the field is null, so earlier
            // registrations are not carried over.
            if(mDeviceManagerProvider != null && provider != null){
                mDeviceManagerProvider.copyListenerAndEventHandler(provider, true);
            }
            mDeviceManagerProvider = provider;
            if(mDeviceManagerProvider != null){
                // The filter list is applied before the provider starts, so the first device scan
                // already uses it.
                setDefaultFilterLilst(pAppContext);
                if(AppUtils.isInMainProcess(pAppContext)){
                    // Its callback later calls refreshGamePads, so pads found at start are
                    // filtered again with the fetched list.
                    requestFilterList(pAppContext);
                }
                if(isNeedStartMonitor){
                    mDeviceManagerProvider.startMonitor();
                }
                mEventDelivery = mDeviceManagerProvider.getEventDelivery();
            }

            // The virtual provider is built only once. Later startMonitor calls reuse it until
            // stopMonitor clears it.
            if (mVirtualGPManagerProvider == null) {
                mVirtualGPManagerProvider = new VirtualGamePadManagerProvider(pAppContext);
                if (isNeedStartMonitor) {
                    mVirtualGPManagerProvider.startMonitor();
                }
                mVirtualEventDelivery = (VirtualGamePadEventDelivery) mVirtualGPManagerProvider.getEventDelivery();
            }
        }
    }



    /**
     * Both providers and both cached deliveries are cleared, so the next startMonitor builds fresh
     * ones. The handler stack is kept.
     */
    public void stopMonitor(){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.stopMonitor();
            mDeviceManagerProvider = null;
            mEventDelivery = null;
        }

        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.stopMonitor();
            mVirtualGPManagerProvider = null;
            mVirtualEventDelivery = null;
        }
    }
    public void clearGamePads(){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.clearGamePads();
        }
        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.clearGamePads();
        }
    }

    public boolean addGamePad(GamePad pPad){
        if(mDeviceManagerProvider != null){
            return mDeviceManagerProvider.addGamePad(pPad);
        }
        return false;
    }

    public void updateGamePad(GamePad pPad){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.updateGamePad(pPad);
            LOG.d("updateGamePad: "+pPad);
        }
    }

    public GamePad getGamePad(int pDeviceId){
        return mDeviceManagerProvider != null ? mDeviceManagerProvider.getGamePad(pDeviceId) : null;
    }

    public List<GamePad> getGamePads(String pIdentifier) {
        return mDeviceManagerProvider != null ? mDeviceManagerProvider.getGamePads(pIdentifier) : null;
    }

    /**
     * Finds every connected pad whose identifier matches pDescriptor and throws when none match or
     * the map has no mappings, in that order. It saves the map locally, tells the provider through
     * the first pad, then sets the map on every matching pad; for example, two identical pads
     * sharing a descriptor both get the new keyMapInfo.
     */
    public void saveGamePadKeyMap(Context pCtx, String pDescriptor, KOKeyMap pMap) throws Exception {
        List<GamePad> gamePads =  getGamePads(pDescriptor);
        if(gamePads == null || gamePads.isEmpty()){
            throw new IllegalArgumentException("GamePad is not found by pDescriptor!");
        }
        // The first matching pad's fields describe the map when the caller gave no fitGamePad.
        GamePad firstGamePad = gamePads.get(0);
        if(pMap == null || pMap.mappingList == null || pMap.mappingList.size() <= 0){
            throw new IllegalArgumentException("KOKeyMap is empty!");
        }
        if(pMap.fitGamePad == null){
            pMap.fitGamePad = new GamePadInfo();
            pMap.fitGamePad.brandName = firstGamePad.brandName;
            pMap.fitGamePad.label = firstGamePad.label;
            pMap.fitGamePad.name = firstGamePad.name;
            pMap.fitGamePad.setIdentifier(firstGamePad.getIdentifier());
        }
        KeyMappingManager.saveKeyMapLocal(pCtx,pMap);
        if(mDeviceManagerProvider!=null) {
            mDeviceManagerProvider.onGamePadKeyMapChanged(firstGamePad, pMap);
        }
        //保存按键映射之后，同步更新各手柄的keyMap信息
        for (GamePad gp : gamePads) {
            gp.keyMapInfo = pMap;
        }
    }

    public List<GamePad> getGamePadList(){
        return mDeviceManagerProvider != null ? mDeviceManagerProvider.getGamePadList() : null;
    }

    public  List<GamePad> getSuspectedGamePadList(){
        return mDeviceManagerProvider != null ? mDeviceManagerProvider.getSuspectedGamePadList() : null;
    }

    /**
     * Appends suspected pads to the list the provider returns, so connected pads come first and
     * suspected ones follow. Returns null without a provider.
     */
    public List<GamePad> getAllGamePads(){
        List<GamePad> resultList = null;
        if(mDeviceManagerProvider != null){
            resultList = mDeviceManagerProvider.getGamePadList();
            List<GamePad> suspectedList = mDeviceManagerProvider.getSuspectedGamePadList();
            if(suspectedList != null && suspectedList.size() > 0){
                resultList.addAll(suspectedList);
            }
        }
        return resultList;
    }
    public int getGamePadCount(){
        return mDeviceManagerProvider != null ? mDeviceManagerProvider.getGamePadCount() : 0;
    }

    public void removeGamePad(int pDeviceId){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.removeGamePad(pDeviceId);
        }
    }
    public void removeGamePad(GamePad pPad, boolean pNeedNotify){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.removeGamePad(pPad, pNeedNotify);
        }
    }
    /**
     * Registers on whichever providers exist now. A provider created by a later startMonitor only
     * gets the listener through the copy step there.
     */
    public void registerOnChangeListener(OnGamePadChangeListener pListener){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.registerOnChangeListener(pListener);
        }

        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.registerOnChangeListener(pListener);
        }
    }

    public void unregisterOnChangeListener(OnGamePadChangeListener pListener){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.unregisterOnChangeListener(pListener);
        }

        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.unregisterOnChangeListener(pListener);
        }
    }

    public BaseEventDelivery getEventDelivery() {
        return mDeviceManagerProvider != null ? mDeviceManagerProvider.getEventDelivery() : null;
    }

    /**
     * Null is ignored. The handler is pushed and made active on the physical delivery when one
     * exists, then the same happens on the virtual delivery. Example: register A, then B, then A
     * again; A is active but the stack stays [A, B], so unregistering A makes B active.
     */
    public void registerEventHandler(IEventHandler pEventHandler){
        if(pEventHandler != null){
            BaseEventDelivery delivery = getEventDelivery();
            if(delivery != null){
                if(!mEventHandlerList.contains(pEventHandler)) {
                    mEventHandlerList.push(pEventHandler);
                }
                delivery.setEventHandler(pEventHandler);
            }
            registerEventHandler4VirtualGamePad(pEventHandler);
        }

    }
    /**
     * Removes the handler, then makes the current stack top active on the physical delivery, or
     * none when the stack is empty. Example: register A then B, unregister B, and A is active
     * again. The virtual delivery is reset the same way below.
     */
    public void unregisterEventHandler(IEventHandler pTargetEventHandler){
        if(mEventHandlerList.contains(pTargetEventHandler)) {
            mEventHandlerList.remove(pTargetEventHandler);
        }
        if(mDeviceManagerProvider != null){
            BaseEventDelivery delivery = mDeviceManagerProvider.getEventDelivery();
            if(delivery != null){
                if(mEventHandlerList.size()>0) {
                    IEventHandler lastEventHandler = mEventHandlerList.peek();
                    delivery.setEventHandler(lastEventHandler);
                }else{
                    delivery.setEventHandler(null);
                }
            }
        }
        unregisterEventHandler4VirtualGamePad(pTargetEventHandler);
    }

    /**
     * Does nothing unless the virtual provider and its delivery exist. The same stack is used, so
     * the handler also counts for physical unregister ordering.
     */
    public void registerEventHandler4VirtualGamePad(IEventHandler pEventHandler){
        if (mVirtualGPManagerProvider != null && pEventHandler != null) {
            BaseEventDelivery vpDelivery = mVirtualGPManagerProvider.getEventDelivery();
            if (vpDelivery != null) {
                if (!mEventHandlerList.contains(pEventHandler)) {
                    mEventHandlerList.push(pEventHandler);
                }
                vpDelivery.setEventHandler(pEventHandler);
            }
        }
    }

    /**
     * When called from unregisterEventHandler the handler is already gone, so the remove is
     * skipped and only the virtual delivery is reset to the stack top.
     */
    public void unregisterEventHandler4VirtualGamePad(IEventHandler pEventHandler){
        if(mEventHandlerList.contains(pEventHandler)) {
            mEventHandlerList.remove(pEventHandler);
        }
        if (mVirtualGPManagerProvider != null) {
            BaseEventDelivery vpDelivery = mVirtualGPManagerProvider.getEventDelivery();
            if (vpDelivery != null) {
                if (mEventHandlerList.size() > 0) {
                    IEventHandler lastEventHandler = mEventHandlerList.peek();
                    vpDelivery.setEventHandler(lastEventHandler);
                } else {
                    vpDelivery.setEventHandler(null);
                }
            }
        }
    }

    /**
     * Returns false when there is no provider or delivery.
     */
    public boolean isConvertKeyEnable(){
        boolean isEnable = false;
        if(mDeviceManagerProvider != null && mDeviceManagerProvider.getEventDelivery() != null){
            isEnable = mDeviceManagerProvider.getEventDelivery().isConvertKeyEnable();
        }
        return isEnable;
    }

    public void setConvertKeyEnable(boolean pEnable){
        if(mDeviceManagerProvider != null && mDeviceManagerProvider.getEventDelivery() != null){
            mDeviceManagerProvider.getEventDelivery().setConvertKeyEnable(pEnable);
        }
    }

    /**
     * Uses the deliveries cached at startMonitor, so after stopMonitor this does nothing until
     * monitoring starts again.
     */
    public void setEventMode(int pMode){
        LOG.d("setEventMode, mEventDelivery: "+mEventDelivery);
        if(mEventDelivery != null){
            mEventDelivery.setEventMode(pMode);
        }
        if (mVirtualEventDelivery != null) {
            mVirtualEventDelivery.setEventMode(pMode);
        }
    }

    public void notifyVirtualGamePadGameEntered(String pGameName, int gameId, int emuType){
        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.notifyGameEntered(pGameName, gameId, emuType);
        }
    }

    public void notifyVirtualGamePadGameExited(){
        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.notifyGameExited();
        }
    }

    /**
     * Resumes both providers. The virtual-only variants below leave the physical one as it is.
     */
    public void resume(){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.resume();
        }
        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.resume();
        }
        LOG.d("resume");
    }

    public void pause(){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.pause();
        }
        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.pause();
        }
        LOG.d("pause");
    }

    public void resumeVirtualGPManagerProvider() {
        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.resume();
        }
        LOG.d("resumeVirtualGPManagerProvider");
    }

    public void pauseVirtualGPManagerProvider() {
        if (mVirtualGPManagerProvider != null) {
            mVirtualGPManagerProvider.pause();
        }
        LOG.d("pauseVirtualGPManagerProvider");
    }

    /**
     * Goes straight to the GPServer instance, so it works whether or not monitoring has started.
     */
    public void setVirtualGPRequestDataListener(GPServer.OnVGPRequestDataListener listener) {
        GPServer.getInstance().setOnVGPRequestDataListener(listener);
    }

    /**
     * Only connected pads are checked, not suspected ones. Returns true at the first pad whose
     * key-map download flag is set.
     */
    public boolean hasGamePadDownloadingKeyMap() {
        List<GamePad> gamePadList = getGamePadList();
        if (gamePadList != null && gamePadList.size() > 0) {
            for (GamePad gamePad : gamePadList) {
                if (gamePad != null && gamePad.isDownloadingKeyMapInfo) {
                    return true;
                }
            }
        }
        return false;
    }

    public void filterInvalidGamePads(){
        if(mDeviceManagerProvider != null){
            mDeviceManagerProvider.filterInvalidGamePads();
        }
    }

    private void requestFilterList(Context pCtx) {
        // Without a good network the default list is applied again and no request is made.
        if(NetworkUtils.isNetworkGood(pCtx)){
            LOG.d("requestFilterList...");
            KORequest req = new KoGamePadRequest("game_forbiddendevice.fcg");
            KORequestWorker<String[]> worker = new KORequestWorker<String[]>();
            // The request is scheduled with a delay of 5*1000L, and the callback handles both the
            // result and the fallback.
            worker.doRequestDelay(pCtx,req,String[].class, new RequestFilterListCallback(pCtx), 5*1000L);

        }else{
            setDefaultFilterLilst(pCtx);
        }
    }

    /**
     * Holds the context weakly so a pending request does not keep it alive. Success stores the raw
     * JSON and applies the array; the end step falls back to the default list when nothing was
     * stored and then refreshes the pads.
     */
    public class RequestFilterListCallback extends SimpleRequestCallback<String[]>{
        private WeakReference<Context> mContextRef;
        private boolean mResponseSucceed = false;
        public RequestFilterListCallback(Context pCtx){
            mContextRef = new WeakReference<Context>(pCtx);
        }
        @Override
        public void onResponseSucceed(Response<String[]> result) {
            // A null data array leaves mResponseSucceed false, so afterResponseEnd applies the
            // default list.
            if(result.data != null){
                LOG.d("onResponseSucceed, Device Filter List: "+result.dataJson);
                // If the context has been collected, the list is still applied to the provider but
                // not stored, and the fallback in afterResponseEnd is skipped because the context
                // is gone there too.
                if(mContextRef.get() != null){
                    SharedPreferenceUtils.setString(mContextRef.get(), "gamepad_filter_list", result.dataJson);
                    mResponseSucceed = true;
                }
                if(mDeviceManagerProvider != null){
                    mDeviceManagerProvider.setFilterList(result.data);
                }
            }
        }

        @Override
        public void afterResponseEnd() {
            super.afterResponseEnd();
            if(!mResponseSucceed && mContextRef.get() != null){
                setDefaultFilterLilst(mContextRef.get());
            }
            // Runs on success and on failure, so current pads are re-checked against whichever
            // filter list is now set.
            if(mDeviceManagerProvider != null){
                LOG.d("restart GamePad Manager....");
                mDeviceManagerProvider.refreshGamePads();
            }
        }
    }

    /**
     * Overwrites the stored list with the asset value first and then reads it back, so each call
     * replaces any list fetched earlier from the server. When the stored value is empty, the
     * built-in array is used and its JSON is stored.
     */
    private void setDefaultFilterLilst(Context pCtx) {
        SharedPreferenceUtils.setString(pCtx, "gamepad_filter_list", AssetUtils.getString(pCtx, "gamepad_filter_list"));
        Gson gson = null;
        String[] filterNameArray = null;
        String filterJson = SharedPreferenceUtils.getString(pCtx, "gamepad_filter_list", "");
        if(!TextUtils.isEmpty(filterJson)){
            gson = new Gson();
            filterNameArray = gson.fromJson(filterJson, String[].class);
        }else{
            filterNameArray = GAME_PAD_NAME_FILTER;
            gson = new Gson();
            filterJson = gson.toJson(GAME_PAD_NAME_FILTER);
            SharedPreferenceUtils.setString(pCtx, "gamepad_filter_list", filterJson);
        }
        // Before a provider exists the list is only stored, not applied.
        if(mDeviceManagerProvider != null && filterNameArray != null){
            mDeviceManagerProvider.setFilterList(filterNameArray);
        }
    }

    /**
     * Sets the API host in ApiPaths; requests built after this call use the new host.
     */
    public static void configServerInfos(String pApiHost) {
        ApiPaths.apiHost = pApiHost;
    }

    /**
     * 加载内置按键映射（如果之前SharedPreferenceUtils里面没记录，或者当前版本比已加载的版本新，需要重新加载内置按键映射）
     */
    private void loadBuiltInGamePadKeyMaps(Context pAppContext) {
        // The stored value is empty on first run. This method only reads it.
        String loadedVersion = SharedPreferenceUtils.getString(pAppContext, "built_in_key_map_load_flag", "");
        String currentVersion = AppUtils.getVersionName(pAppContext);

        // Example: loaded "1.2.0" and current "1.3.0" compare above 0, so the maps are reloaded;
        // equal versions skip loading.
        if (TextUtils.isEmpty(loadedVersion) || VersionUtils.compare(currentVersion, loadedVersion) > 0) {
            LOG.d("start to loadBuiltInMappings..");
            KeyMappingManager.loadBuiltInMappings(pAppContext);
        }
    }
}
