/*
 * Reads the kernel's input device list, parses each block into a DeviceShellInfo and keeps the
 * results in a static array and in a map grouped by bus text. refreshDeviceShellInfos must run
 * before findBusByName, which searches only the array and returns an empty set until a load
 * succeeds. The remaining checks classify an Android InputDevice as a game pad, as external, or as
 * a pad whose name fits a fixed pattern.
 */
package cn.elreza.ko.gp.misc;

import android.text.TextUtils;
import android.view.InputDevice;

import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.FileSystemUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputDeviceUtils {

    private static final Logger LOG = Logger.getLogger(InputDeviceUtils.class);

    /**
     * Replaced on each successful load; an empty read keeps the previous array.
     */
    private static DeviceShellInfo[] mDeviceShellInfoArray;

    /**
     * Keyed by bus text, which is null for a block with no Bus entry; lists only grow, so devices
     * from earlier refreshes stay in them.
     */
    private static HashMap<String, List<DeviceShellInfo>> mBusDevicesMap;

    static {
        mBusDevicesMap = new HashMap<String, List<DeviceShellInfo>>();
    }

    public static void refreshDeviceShellInfos() {
        // The return value is ignored; the loop reads the static array that loading has just set.
        InputDeviceUtils.loadDeviceShellInfos();
        if (mDeviceShellInfoArray != null) {
            for (final DeviceShellInfo dsi : mDeviceShellInfoArray) {
                List<DeviceShellInfo> shellInfoList;
                if (!mBusDevicesMap.containsKey(dsi.bus)) {
                    shellInfoList = new ArrayList<DeviceShellInfo>();
                    mBusDevicesMap.put(dsi.bus, shellInfoList);
                } else {
                    shellInfoList = mBusDevicesMap.get(dsi.bus);
                }
                shellInfoList.add(dsi);
            }
        }
    }

    public static Set<String> findBusByName(final String pName) {
        final Set<String> buses = new HashSet<String>();
        if (mDeviceShellInfoArray != null) {
            for (final DeviceShellInfo dsi : mDeviceShellInfoArray) {
                // Exact match against the name with its double quotes already removed; pName must
                // not be null.
                if (pName.equals(dsi.name)) {
                    buses.add(dsi.bus);
                }
            }
        }
        return buses;
    }

    private static DeviceShellInfo[] loadDeviceShellInfos() {
        final String rawContent = FileSystemUtils.readFile("/proc/bus/input/devices");
        if (!TextUtils.isEmpty(rawContent)) {
            LOG.d("/proc/bus/input/devices: " + rawContent);
            // Blocks are separated by blank lines: a newline followed by whitespace, which
            // includes a second newline, marks each break.
            final String[] rawEntries = rawContent.split("\\n\\s+");
            final int size = rawEntries.length;
            if (rawEntries != null && size > 0) {
                mDeviceShellInfoArray = new DeviceShellInfo[size];
                for (int i = 0; i < size; i++) {
                    mDeviceShellInfoArray[i] = parsefromText(rawEntries[i]);
                    LOG.d("" + mDeviceShellInfoArray[i]);
                }
            }
        }
        return mDeviceShellInfoArray;
    }

    private static DeviceShellInfo parsefromText(final String pEntryInfo) {
        final DeviceShellInfo deviceInfo = new DeviceShellInfo();
        // Each line looks like "I: Bus=0003 Vendor=046d". The text after the first colon is split
        // into key=value words; a value runs up to the next word holding '=', so a quoted name
        // or a handler list keeps its spaces. Words without a value are skipped.
        final String[] lines = pEntryInfo.split("\n");
        if (lines != null && lines.length > 0) {
            for (int i = 0; i < lines.length; i++) {
                // Limit 2 splits only at the first colon, so a value such as
                // Phys=usb-0000:00:14.0-1/input0 keeps its inner colons.
                final String[] items = lines[i].split(":", 2);
                if (items.length >= 2) {
                    final String[] phrases = items[1].trim().split("\\s+(?=[^\\s=]+=)");
                    for (final String s : phrases) {
                        // Only the text between the first and second '=' becomes the value.
                        final String[] keyValues = s.split("=");
                        final String key = keyValues[0];
                        if (keyValues.length > 1) {
                            final String value = keyValues[1];
                            if (!TextUtils.isEmpty(value)) {
                                fillProperty(deviceInfo, key, value);
                            }
                        }
                    }
                }
            }
            return deviceInfo;
        }
        return deviceInfo;

    }

    /**
     * Assigns the value to the field named by key; keys with no branch, such as PROP, are dropped.
     * Hex parsing of Vendor, Product and Version throws NumberFormatException on non-hex text,
     * which neither this method nor parsefromText or loadDeviceShellInfos catches.
     */
    private static void fillProperty(final DeviceShellInfo deviceInfo, final String key, final String value) {
        if (DeviceShellInfo.KEY_BUS.equals(key)) {
            deviceInfo.bus = value;
        } else if (DeviceShellInfo.KEY_VENDOR.equals(key)) {
            deviceInfo.vendorId = Integer.parseInt(value, 16);
        } else if (DeviceShellInfo.KEY_PRODUCT.equals(key)) {
            deviceInfo.productId = Integer.parseInt(value, 16);
        } else if (DeviceShellInfo.KEY_VERSION.equals(key)) {
            deviceInfo.version = Integer.parseInt(value, 16);
        } else if (DeviceShellInfo.KEY_NAME.equals(key)) {
            // All double quotes are removed, so a quoted name keeps only its inner text.
            deviceInfo.name = value.replace("\"", "");
        } else if (DeviceShellInfo.KEY_PHYS.equals(key)) {
            deviceInfo.phys = value;
        } else if (DeviceShellInfo.KEY_SYSFS.equals(key)) {
            deviceInfo.sysfs = value;
            if (!TextUtils.isEmpty(deviceInfo.sysfs)) {
                final int size = deviceInfo.sysfs.length();
                if (size > 2) {
                    // Takes the digits that end the path, so a value ending "input12" yields 12.
                    final String digitStr = deviceInfo.sysfs.replaceAll("^.*?(\\d*)$", "$1");
                    // A path with no trailing digits yields an empty string here, and
                    // sysFsSuffixId stays 0.
                    if (digitStr.length() > 0 && TextUtils.isDigitsOnly(digitStr)) {
                        deviceInfo.sysFsSuffixId = Integer.parseInt(digitStr);
                    }
                }
            }
        } else if (DeviceShellInfo.KEY_HANDLERS.equals(key)) {
            // Splits on each single whitespace character, so kbd event3 gives two handler names.
            deviceInfo.handlers = value.split("\\s");
        } else if (DeviceShellInfo.KEY_KEY.equals(key)) {
            deviceInfo.key = value;
        }
        return;
    }

    /**
     * 判断InputDevice是否为Alibaba定义的外接手柄
     */
    public boolean isAlibabaSupportedGamePad(final InputDevice device) {
        // Both the source check and the external check must pass before the name is tested;
        // otherwise the result is false.
        boolean supported = isGamePad(device) && isExtenalGamePad(device);
        if (supported && device != null) {
            final String deviceName = device.getName();
            // The name must match in full: alitv-Vgamepad1 passes, while alitv-Vgamepad or
            // alitv-Vgamepad1x fails.
            final Pattern pattern = Pattern.compile("alitv-Vgamepad[0-9]{1,}");
            final Matcher matcher = pattern.matcher(deviceName);
            supported = !TextUtils.isEmpty(deviceName) && matcher.matches();
        } else {
            supported = false;
        }
        return supported;
    }

    /**
     * 判断InputDevice是否为手柄或摇杆设备
     */
    public static boolean isGamePad(final InputDevice device) {
        final int source = device.getSources();
        // Whole masks are compared, so a device matches only when every bit of SOURCE_JOYSTICK or
        // every bit of SOURCE_GAMEPAD is set.
        return ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                || ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * 判断是否为外接设备
     */
    public static boolean isExtenalGamePad(final InputDevice device) {
        boolean isExtenal = false;
        try {
            // isExternal is reached by reflection; any failure to find or call it is logged, and
            // the device counts as not external.
            final Method method = InputDevice.class.getMethod("isExternal");
            isExtenal = (Boolean) method.invoke(device);
        } catch (final Exception e) {
            LOG.e("Can't get isExtenal attr (" + e.getMessage() + ")");
        }
        return isExtenal;
    }
}
