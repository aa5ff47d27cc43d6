/*
 * Feeds gamepads into the shared pad list from the EXDeviceManager SDK instead of Android's
 * InputManager. startMonitor resets per-session state, reads the sensor SDK version property,
 * initialises the SDK and registers key, motion and connection listeners. The init callback then
 * adds the devices already attached. pause and resume deinit and reinit the SDK.
 * mRemovedDeviceIds, shared by the init callback, refreshGamePads and the connection listener,
 * keeps pads removed with notification from coming back until the SDK reports that ID in state 0.
 * When no pads remain, the provider stops itself and asks GamePadManager to start the Android
 * provider.
 */
package cn.elreza.ko.gp;

import android.content.Context;

import cn.elreza.ko.KOApplication;
import cn.elreza.ko.gp.event.AlibabaEventDelivery;
import cn.elreza.ko.gp.event.BaseEventDelivery;
import cn.elreza.ko.gp.misc.GamePadUtils;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.DeviceUtils;

import com.yunos.tv.exdeviceservice.Global;
import com.yunos.tv.exdeviceservice.client.EXDevice;
import com.yunos.tv.exdeviceservice.client.EXDeviceManager;
import com.yunos.tv.exdeviceservice.client.OnEXDeviceListener;
import com.yunos.tv.exdeviceservice.exdevice.EXDeviceEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 阿里二次开发SDK的手柄数据接入
 */
public class AlibabaExDeviceManagerProvider extends AndroidInputManagerProvider {
	private static final Logger LOG = Logger.getLogger(AlibabaExDeviceManagerProvider.class);

	public static final String ALIBABA_YUNOS_SENSORS_SDK_VERSION = "ro.aliyun.sensorsdkversion";
	/**
	 * Static, so every instance shares it; it holds the property value, or "" when the property
	 * reads "unknown" and after stopMonitor.
	 */
	public static String sensorSdkVersion;
	/**
	 * True from startMonitor until the first pause; while it is true, the init callback adds every
	 * listed device, even ones in mRemovedDeviceIds.
	 */
	private static boolean isFirstStart = true;

	private EXDeviceInitListener mEXDeviceInitListener;
	private OnAlibabaEXDeviceChangeListener mOnAlibabaEXDeviceChangeListener;
	private AlibabaEventDelivery mAlibabaEventDelivery;
	/**
	 * Device IDs removed with notification; refreshGamePads, state-2 events and post-pause init
	 * callbacks skip them, and a state-0 event for the ID takes it out again.
	 */
	private List<Integer> mRemovedDeviceIds = new ArrayList<Integer>();

	public AlibabaExDeviceManagerProvider(Context pCtx) {
		super(pCtx);
	}

	@Override
	public void startMonitor() {
		Global.ENABLE_LOGD = false;
		Global.ENABLE_LOGE = true;
		Global.ENABLE_LOGI = false;

		// A fresh start forgets earlier removals, so every device the SDK lists is added at init.
		isFirstStart = true;
		mRemovedDeviceIds.clear();
		if (mEXDeviceInitListener == null) {
			mEXDeviceInitListener = new EXDeviceInitListener();
		}
		retrieveAlibabaSensorSdkProperty();
		// Devices are added in mEXDeviceInitListener.onSuccess, not here.
		EXDeviceManager.getInstance().init(getContext(), mEXDeviceInitListener);
		// mAlibabaEventDelivery is only assigned in onCreateEventDelivery, so if that has not run
		// yet the key and motion listeners set here are null.
		registerEventListeners();
	}

	/**
	 * startMonitor skips the parent's startMonitor, so this is the only way to register the
	 * InputManager listener; with the flags below it then reports removals only and does no launch
	 * scan.
	 */
	public void startAndroidMonitor() {
		super.startMonitor();
	}

	@Override
	public void stopMonitor() {
		// Dropping the listener makes the next registerEventListeners build a new one.
		mOnAlibabaEXDeviceChangeListener = null;
		EXDeviceManager.getInstance().setOnEXDeviceListener(null);
		EXDeviceManager.getInstance().deinit();
		sensorSdkVersion = "";
		super.stopMonitor();
	}

	@Override
	public void resume() {
		super.resume();
		// mEXDeviceInitListener is created only in startMonitor, so resume depends on a prior
		// start.
		EXDeviceManager.getInstance().init(getContext(), mEXDeviceInitListener);
		registerEventListeners();
		LOG.d("resume, EXDeviceManager is inited.");
	}

	@Override
	public void pause() {
		super.pause();
		// Later init callbacks now honour mRemovedDeviceIds.
		isFirstStart = false;
		unregisterEventListeners();
		EXDeviceManager.getInstance().deinit();
		LOG.d("pause, EXDeviceManager is deinited.");
	}

	@Override
	public BaseEventDelivery onCreateEventDelivery() {
		// Built once and cached, so registerEventListeners hands the same instance to the SDK on
		// every start and resume.
		if (mAlibabaEventDelivery == null) {
			mAlibabaEventDelivery = new AlibabaEventDelivery(getContext(), this);
		}
		return mAlibabaEventDelivery;
	}

	@Override
	public void removeGamePad(int pDeviceId) {
		super.removeGamePad(pDeviceId);
	}

	@Override
	public int removeGamePad(GamePad pPad, boolean pNeedNotify) {
		int removedKey = super.removeGamePad(pPad, pNeedNotify);
		// Only notified removals are remembered, and the contains check keeps each ID listed once;
		// a pad removed without notification can come back on the next refresh.
		if (pNeedNotify && !mRemovedDeviceIds.contains(pPad.deviceId)) {
			mRemovedDeviceIds.add(pPad.deviceId);
			LOG.d("Add deviceId: " + pPad.deviceId + " to Removed DeviceId List.");
		}
		return removedKey;
	}

	@Override
	public void refreshGamePads() {
		// Rebuilds the physical pads from the SDK's current list; IDs in mRemovedDeviceIds stay
		// out.
		super.refreshGamePads();
		clearPhysicalGamePads();

		List<EXDevice> devices = EXDeviceManager.getInstance().getDeviceList();
		if (devices != null && devices.size() > 0) {
			for (EXDevice device : devices) {
				if (device != null && !mRemovedDeviceIds.contains(device.getDeviceId())) {
					addGamePad(device);
					LOG.i("AliSDK 手柄接入: " + device.getProductName() + "deviceID = " + device.getDeviceId());
				}
			}
		}
	}

	/**
	 * 获取阿里 SDK 版本
	 */
	private void retrieveAlibabaSensorSdkProperty() {
		// A value of "unknown" becomes ""; any other value is kept as read.
		sensorSdkVersion = DeviceUtils.getSystemProperty(ALIBABA_YUNOS_SENSORS_SDK_VERSION);
		if ("unknown".equals(sensorSdkVersion)) {
			sensorSdkVersion = "";
		}

		LOG.d("sensorSdkVersion: " + sensorSdkVersion);
	}

	@Override
	protected boolean isEnableMonitorDeviceAdding() {
		// These three flags steer the parent's InputManager monitor: no adding and no launch scan,
		// only removals, so new pads come from the SDK alone.
		return false;
	}

	@Override
	protected boolean isEnableMonitorDeviceRemoving() {
		return true;
	}

	@Override
	protected boolean isEnableLaunchScaning() {
		return false;
	}

	private void registerEventListeners() {
		EXDeviceManager.getInstance().setOnDKeyListener(mAlibabaEventDelivery);
		EXDeviceManager.getInstance().setOnJMotionListener(mAlibabaEventDelivery);
		if (mOnAlibabaEXDeviceChangeListener == null) {
			mOnAlibabaEXDeviceChangeListener = new OnAlibabaEXDeviceChangeListener();
		}
		EXDeviceManager.getInstance().setOnEXDeviceListener(mOnAlibabaEXDeviceChangeListener);
	}

	private void unregisterEventListeners() {
		EXDeviceManager.getInstance().setOnDKeyListener(null);
		EXDeviceManager.getInstance().setOnJMotionListener(null);
		EXDeviceManager.getInstance().setOnEXDeviceListener(null);
	}

	/**
	 * A valid, unfiltered device is added directly; an invalid or filtered one only if its
	 * identifier starts with an entry of avaliableDeviceDescripter, and anything else is dropped
	 * without logging.
	 */
	public void addGamePad(EXDevice pDevice) {
		String identifier = GamePadUtils.generateIdentifier(pDevice);
		// 非法或被过滤的设备，只接入标识符在可用列表中的
		if (!isValidGamePad(pDevice) || isGamePadInFilterList(pDevice.getProductName(), identifier)) {
			for (String availableDescriptor : avaliableDeviceDescripter) {
				if (identifier.startsWith(availableDescriptor)) {
					GamePad pad = GamePad.from(pDevice);
					// Exact match here, while admission above uses a prefix match; only this
					// identifier gets 6 required mapped keys.
					if (identifier.equals(CUIGI_M8_DISCRIPTOR[0])) {
						pad.requiredMapKeysCount = 6;
						LOG.i("特殊的合作手柄，requiredMapKeysCount = " + pad.requiredMapKeysCount);
					}
					addGamePad(pad);
					return;
				}
			}
			return;
		}
		GamePad pad = GamePad.from(pDevice);
		addGamePad(pad);
	}

	public boolean isValidGamePad(EXDevice pDevice) {
		// Null yields false; only device types 1 and 32 pass.
		return pDevice != null && (pDevice.getDevicetType() == 1 || pDevice.getDevicetType() == 32);
	}

	class EXDeviceInitListener implements EXDeviceManager.InitListener {

		@Override
		public void onSuccess() {
			LOG.i("================================================");
			LOG.i("EXDeviceManager Init Success!");
			LOG.i("================================================");

			// Both settings are applied before the device list is read.
			EXDeviceManager.getInstance().setExpectedDeviceProperty(false, 0L, false);
			EXDeviceManager.getInstance().setEnableSysEventMode(false);

			List<EXDevice> devList = EXDeviceManager.getInstance().getDeviceList();
			if (devList != null) {
				for (EXDevice dev : devList) {
					// On the first start this check never skips, so every listed device is added.
					if (!isFirstStart && mRemovedDeviceIds.contains(dev.getDeviceId())) {
						LOG.d(dev.getProductName() + ", deviceId: " + dev.getDeviceId() + " is in the removed list, ignored.");
						continue;
					} else {
						addGamePad(dev);
						LOG.i("================================================");
						LOG.i("EXDeviceManager Init add game pad: " + dev.getProductName() + ", deviceId: " + dev.getDeviceId());
						LOG.i("================================================");
					}
				}
			}
		}

		@Override
		public void onFailed() {
			LOG.w("================================================");
			LOG.w("EXDeviceManager Init Failed!");
			LOG.w("================================================");
		}
	}

	class OnAlibabaEXDeviceChangeListener implements OnEXDeviceListener {

		@Override
		public void onEXDevice(EXDeviceEvent pEvent) {
			EXDeviceEvent.EXDeviceData deviceData = pEvent.getEventData();
			LOG.d("onEXDevice: " + deviceData);

			// State 2 adds the device unless its ID was removed earlier, state 0 removes it, -1 is
			// only logged, and other values are ignored.
			switch (deviceData.mConnectionState) {
			case 2: {
				EXDevice device = EXDeviceManager.getInstance().getDevice(pEvent.getDeviceId());
				if (device != null && !mRemovedDeviceIds.contains(device.getDeviceId())) {
					addGamePad(device);
					LOG.i("AliSDK 手柄接入: " + device.getProductName() + "deviceID = " + device.getDeviceId());
				}
				break;
			}
			case 0:
				int deviceID = pEvent.getDeviceId();
				// Forgetting the ID lets the same device be added again when it next reports state
				// 2.
				mRemovedDeviceIds.remove(Integer.valueOf(deviceID));
				LOG.i("AliSDK 手柄拔出: deviceID = " + deviceID);
				GamePad pad = getGamePad(deviceID);
				if (pad != null) {
					removeGamePad(deviceID);
				}

				/**
				 * 拔出手柄后如果所有手柄都拔出了，那么我们将自动退回到已有的 PROVIDER_ANDROID 中去
				 */
				if (getGamePadCount() < 1) {
					// Pads are cleared and this provider stopped before GamePadManager starts
					// PROVIDER_ANDROID.
					LOG.d("***** " + getGamePadCount() + " ***** Provider Restart to PROVIDER_ANDROID");
					clearPhysicalGamePads();
					stopMonitor();
					GamePadManager.getInstance().startMonitor(KOApplication.getInstance(), GamePadManager.PROVIDER_ANDROID);
				}
				break;
			case -1:
				LOG.w("Device is Unknown for AlibabaExDeviceManagerProvider");
				LOG.w(deviceData.toString());
				break;
			default:
				break;
			}
		}
	}
}
