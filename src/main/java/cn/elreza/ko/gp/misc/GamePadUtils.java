/*
 * Derives a stable identifier for a game pad from its vendor and product ids, or from its name or
 * location when both ids are zero. The InputDevice and EXDevice overloads feed the first method,
 * which builds a text key and returns EncryptUtils.sha1 of it, so the same ids give the same
 * identifier from either source.
 */
package cn.elreza.ko.gp.misc;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.view.InputDevice;

import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.AppUtils;
import cn.elreza.ko.util.EncryptUtils;

import com.yunos.tv.exdeviceservice.client.EXDevice;

public class GamePadUtils {

    private static final Logger LOG = Logger.getLogger(GamePadUtils.class);

    public static String generateIdentifier(final String pName, final String pLoaction, final String pUniqueId,
            final int pVendorId, final int pProductId) {
        final StringBuilder rawIdBuilder = new StringBuilder();
        // Ids are written as four lowercase hex digits, so vendor 0x046d and product 0xc21d give
        // :046d:c21d:.
        rawIdBuilder.append(String.format(":%1$04x:%2$04x:", pVendorId, pProductId));
        if (!TextUtils.isEmpty(pUniqueId)) {
            rawIdBuilder.append("uniqueId:");
            rawIdBuilder.append(pUniqueId);
        }
        // Name, or failing that location, is added only when both ids are zero, so real ids alone
        // decide the key.
        if (pVendorId == 0 && pProductId == 0) {
            if (!TextUtils.isEmpty(pName)) {
                rawIdBuilder.append("name:");
                rawIdBuilder.append(pName);
            } else if (!TextUtils.isEmpty(pLoaction)) {
                rawIdBuilder.append("location:");
                rawIdBuilder.append(pLoaction);
            }
        }
        final String rawDescriptor = rawIdBuilder.toString();

        return EncryptUtils.sha1(rawDescriptor);
    }

    @SuppressLint("NewApi")
    public static String generateIdentifier(final InputDevice pDevice) {
        // Below KitKat, the platform descriptor is returned unhashed when
        // AppUtils.isJellyBeanUpperVersion is true; otherwise only the name is keyed, with zero
        // ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return generateIdentifier(pDevice.getName(), "external", "", pDevice.getVendorId(), pDevice.getProductId());
        } else {
            if (AppUtils.isJellyBeanUpperVersion()) {
                return pDevice.getDescriptor();
            } else {
                return generateIdentifier(pDevice.getName(), "external", "", 0, 0);
            }
        }
    }

    public static String generateIdentifier(final EXDevice pDevice) {
        return generateIdentifier(pDevice.getProductName(), "external", "", pDevice.getVendorId(),
                pDevice.getProductId());
    }
}
