/*
 * Holds one device block read from the kernel input device list; the KEY_ constants are the key
 * names InputDeviceUtils matches while parsing, and the public fields receive the parsed values.
 */
package cn.elreza.ko.gp.misc;

import cn.elreza.ko.log.Logger;

public class DeviceShellInfo {

    public static final String KEY_BUS = "Bus";

    public static final String KEY_VENDOR = "Vendor";

    public static final String KEY_PRODUCT = "Product";

    public static final String KEY_VERSION = "Version";

    public static final String KEY_NAME = "Name";

    public static final String KEY_PHYS = "Phys";

    public static final String KEY_SYSFS = "Sysfs";

    public static final String KEY_PROP = "PROP";

    public static final String KEY_HANDLERS = "Handlers";

    public static final String KEY_KEY = "KEY";

    @SuppressWarnings("unused")
    private static final Logger LOG = Logger.getLogger(DeviceShellInfo.class);

    public String bus;

    public String phys;

    public int vendorId;

    public int productId;

    public int version;

    public String name;

    public String sysfs;

    /**
     * Trailing digits of sysfs, left at 0 when the path ends in no digit.
     */
    public int sysFsSuffixId;

    public String ev;

    public String key;

    public String[] handlers;

    @Override
    public String toString() {
        // %S upper-cases each value and the ids print in decimal, so vendor text 046d shows as
        // 1133.
        return String.format("Bus:%1$S;VendorId:%2$S;productId:%3$S;name:%4$S;", bus, vendorId, productId, name);
    }
}
