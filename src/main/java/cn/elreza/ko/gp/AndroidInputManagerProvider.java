/*
 * Tracks gamepads through Android's InputManager. startMonitor optionally scans the attached input
 * devices, then registers InputDeviceMonitor for add, remove and change callbacks. Candidates pass
 * isGamePadValid before addGamePad turns them into GamePads. Along the way, addGamePad parks older
 * same-identifier pads that never fired an event in the suspected list. A device whose name
 * matches the alitv-Vgamepad pattern, seen at launch or on add, makes the provider clear its pads,
 * stop and ask GamePadManager for PROVIDER_ALIBABA, except on DWYS_DEVICE_NAME. Subclasses steer
 * scanning and callback handling through three isEnable hooks.
 */
package cn.elreza.ko.gp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.InputDevice;

import cn.elreza.ko.KOApplication;
import cn.elreza.ko.gp.event.AndroidEventDelivery;
import cn.elreza.ko.gp.event.BaseEventDelivery;
import cn.elreza.ko.gp.misc.InputDeviceUtils;
import cn.elreza.ko.gp.vo.GamePad;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.AppUtils;
import cn.elreza.ko.util.DeviceUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 适用所有标准Android的手柄数据接入
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AndroidInputManagerProvider extends BaseDeviceManagerProvider {
	private static final Logger LOG = Logger.getLogger(AndroidInputManagerProvider.class);
	/**
	 * On a device with this name, pattern-matched pads do not trigger the provider switch and are
	 * judged like any other pad.
	 */
	public static final String DWYS_DEVICE_NAME = "unknown:CX_A19";
	public static final String REMOTE_AS_GAME_PAD = "YaokongqiM8";

	private InputManager mInputManager;
	private InputDeviceMonitor mInputDeviceMonitor;

	public AndroidInputManagerProvider(Context pCtx) {
		super(pCtx);
	}

	@Override
    @SuppressLint("NewApi")
	public void startMonitor() {
		// Returning here leaves mInputManager null, so refreshGamePads then finds nothing and
		// stopMonitor does nothing.
		if (getContext() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return;
		}
		mInputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);

		// When disabled, devices already attached are not added here.
		if (isEnableLaunchScaning()) {
			int[] inputDeviceIDs = mInputManager.getInputDeviceIds();
			for (int i = 0; i < inputDeviceIDs.length; i++) {

				InputDevice inputDevice = mInputManager.getInputDevice(inputDeviceIDs[i]);
				if (inputDevice != null) {
					logDeviceInfo(inputDevice);

					if (isAlibabaSupportedGamePad(inputDevice)) {
						if (!DeviceUtils.getDeviceName().equals(DWYS_DEVICE_NAME)) {
							/**
							 * 检测到阿里的手柄接入，切换到阿里的 Provider
							 */
							LOG.d("***** " + inputDevice.getName() + " ***** Provider Restart to PROVIDER_ALIBABA");
							// Returning skips the remaining devices and the listener registration
							// below.
							restartProviderToAlibaba();
							return;
						}
					}

					if (isGamePadValid(inputDevice)) {
						addGamePad(inputDevice);
					}
				}
			}
		}

		if (mInputDeviceMonitor == null) {
			mInputDeviceMonitor = new InputDeviceMonitor();
		}
		// A null Handler makes the callbacks run on the calling thread's looper.
		mInputManager.registerInputDeviceListener(mInputDeviceMonitor, null);
	}

	@Override
	public void stopMonitor() {
		if (mInputManager != null && mInputDeviceMonitor != null) {
			mInputManager.unregisterInputDeviceListener(mInputDeviceMonitor);
			// Nulling forces the next startMonitor to build a new monitor; mInputManager itself is
			// kept.
			mInputDeviceMonitor = null;
		}
	}

	@Override
	public BaseEventDelivery onCreateEventDelivery() {
		return new AndroidEventDelivery(getContext(), this);
	}

	@Override
	public void refreshGamePads() {
		// Unlike the launch scan, a refresh never switches providers, so pattern-matched pads are
		// judged only by isGamePadValid.
		super.refreshGamePads();
		clearPhysicalGamePads();
		if (mInputManager != null) {
			int[] inputDeviceIDs = mInputManager.getInputDeviceIds();
			for (int i = 0; i < inputDeviceIDs.length; i++) {
				InputDevice inputDevice = mInputManager.getInputDevice(inputDeviceIDs[i]);
				if (inputDevice != null) {
					logDeviceInfo(inputDevice);
					if (isGamePadValid(inputDevice)) {
						addGamePad(inputDevice);
					}
				}
			}
		}
	}

	/**
	 * 判断是否合法手柄，方法包含一些特别的Android手柄识别
	 *
	 * @param pDevice
	 * @return
	 */
	@SuppressLint("NewApi")
	public boolean isGamePadValid(InputDevice pDevice) {
		// && binds tighter than ||, so a built-in specific keypad passes outright, while any other
		// device must be a gamepad, external, non-virtual and not in the filter list.
		return isBuildInSpecificKeypad(pDevice) || (isGamePad(pDevice) && isExtenalGamePad(pDevice)) && !pDevice.isVirtual() && !isGamePadInFilterList(pDevice.getName(), pDevice.getDescriptor());
	}

	/**
	 * 判断是否为阿里支持的手柄设备
	 *
	 * @param pDevice
	 * @return
	 */
	@SuppressLint("NewApi")
	public boolean isAlibabaSupportedGamePad(InputDevice pDevice) {
		boolean isGamePad = isGamePad(pDevice) && isExtenalGamePad(pDevice);
		if (isGamePad && pDevice != null) {
			String deviceName = pDevice.getName();

			// matches() needs the whole name: "alitv-Vgamepad12" passes, while "alitv-Vgamepad"
			// and "alitv-Vgamepad1x" fail.
			Pattern p = Pattern.compile("alitv-Vgamepad[0-9]{1,}");
			Matcher m = p.matcher(deviceName);
			return !TextUtils.isEmpty(deviceName) && m.matches();
		}
		return false;
	}

	public boolean isGamePad(InputDevice pInputDevice) {
		return InputDeviceUtils.isGamePad(pInputDevice);
	}

	public boolean isExtenalGamePad(InputDevice pInputDevice) {
		return InputDeviceUtils.isExtenalGamePad(pInputDevice);
	}

	private void logDeviceInfo(InputDevice pDevice) {
		if (isGamePadValid(pDevice)) {
			LOG.i("================================================");
			LOG.i(pDevice.toString() + " \n isVirtual:" + pDevice.isVirtual());
			LOG.i("================================================");
		} else {
			LOG.d("================================================");
			LOG.d(pDevice.toString() + " \n isVirtual:" + pDevice.isVirtual());
			LOG.d("================================================");
		}
	}

	private void addGamePad(InputDevice pDevice) {
		GamePad pad = GamePad.from(pDevice);

		// Same special case as in the SDK provider: these pads need 6 mapped keys.
		if (isCuiGiDescriptor(pDevice.getDescriptor())) {
			pad.requiredMapKeysCount = 6;
			LOG.i("特殊的合作手柄，requiredMapKeysCount = " + pad.requiredMapKeysCount);
		}

		/** 相同标识符下未触发过事件的手柄移入疑似列表 **/
		String indentifier = pad.getIdentifier();
		List<GamePad> padListWithSameDesc = getGamePads(indentifier);
		LOG.d("addGamePad4InputDevice: deviceId = " + pDevice.getId() + ", indentifier=" + indentifier);

		// Example: a pad re-enumerated under a new ID keeps its identifier; the old entry, if it
		// never sent input, moves to the suspected list, while pads that have fired stay active.
		if (padListWithSameDesc != null && padListWithSameDesc.size() > 0) {
			for (GamePad spg : padListWithSameDesc) {
				if (!spg.hasFiredEvent) {
					moveGamePad2SuspectedList(spg);
				}
			}
		}
		addGamePad(pad);
	}

	protected boolean isEnableMonitorDeviceAdding() {
		return true;
	}

	protected boolean isEnableMonitorDeviceRemoving() {
		return true;
	}

	protected boolean isEnableLaunchScaning() {
		return true;
	}

	private boolean isRemoteAsGamePadChannel() {
		return REMOTE_AS_GAME_PAD.equals(AppUtils.getUmengChannel(mContext));
	}

	private boolean isCuiGiDescriptor(String descriptor) {
		for (int i = 0; i < CUIGI_M8_DISCRIPTOR.length; i++) {
			// Matches when a listed entry ends with the given descriptor, so the descriptor is
			// compared against the tail of each entry.
			if (CUIGI_M8_DISCRIPTOR[i].endsWith(descriptor)) {
				return true;
			}
		}
		return false;
	}

	class InputDeviceMonitor implements InputManager.InputDeviceListener {

		@Override
		public void onInputDeviceAdded(int pDeviceId) {
			if (isEnableMonitorDeviceAdding()) {
				LOG.d("onInputDeviceAdded deviceID = " + pDeviceId);
				InputDevice inputDevice = mInputManager.getInputDevice(pDeviceId);
				if (inputDevice != null) {
					logDeviceInfo(inputDevice);

					// A pad that triggers the switch is not added by this provider.
					if (isAlibabaSupportedGamePad(inputDevice) && !DeviceUtils.getDeviceName().equals(DWYS_DEVICE_NAME)) {
						/**
						 * 检测到阿里的手柄接入，切换到阿里的 Provider
						 */
						LOG.d("***** " + inputDevice.getName() + " ***** Provider Restart to PROVIDER_ALIBABA");
						restartProviderToAlibaba();
					} else if (isGamePadValid(inputDevice)) {
						addGamePad(inputDevice);
						LOG.i("Normal 手柄接入: " + inputDevice.getName() + " deviceID = " + pDeviceId);
					}
				}
			}
		}

		@Override
		public void onInputDeviceRemoved(int pDeviceId) {
			if (isEnableMonitorDeviceRemoving()) {
				LOG.d("onInputDeviceRemoved deviceID = " + pDeviceId);
				// The suspected-list cleanup below runs even when the ID has no active pad.
				GamePad pad = getGamePad(pDeviceId);
				if (pad != null) {
					removeGamePad(pDeviceId);
					LOG.i("Normal 手柄拔出: " + " deviceID = " + pDeviceId);
				}
				/** 拔除手柄后移除疑似僵尸手柄 **/
				removeGamePadFromSuspectedList(pDeviceId);
			}
		}

		@Override
		public void onInputDeviceChanged(int pDeviceId) {
			LOG.i("onInputDeviceChanged (" + pDeviceId + ")");
			InputDevice inputDevice = mInputManager.getInputDevice(pDeviceId);
			if (inputDevice != null) {
				logDeviceInfo(inputDevice);
				// Changes bypass isEnableMonitorDeviceAdding, the virtual and filter checks and
				// the provider switch; re-adding also parks silent pads sharing the identifier.
				if (isExtenalGamePad(inputDevice) && isGamePad(inputDevice)) {
					addGamePad(inputDevice);
					LOG.i("Normal 手柄更新: " + inputDevice.getName() + "deviceID = " + pDeviceId);
				}
			}
		}
	}

	private void restartProviderToAlibaba() {
		// This provider's pads and listener are gone before GamePadManager starts
		// PROVIDER_ALIBABA.
		clearPhysicalGamePads();
		stopMonitor();
		GamePadManager.getInstance().startMonitor(KOApplication.getInstance(), GamePadManager.PROVIDER_ALIBABA);
	}
}
