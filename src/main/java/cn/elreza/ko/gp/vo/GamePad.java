/*
 * Describes one game controller: its identity, vendor and product ids, source flags, joystick axes
 * and an optional key map. It is built either from an Android InputDevice or from a YunOS
 * EXDevice. Objects travel through a Parcel, where only some fields are written, and they are read
 * back in the same order. Equality uses the identifier, which falls back from descriptor to name,
 * together with the device id, while sorting uses the player number. A pad counts as fully mapped
 * when it has a valid key map, a standard device name or an Xbox-style name.
 */
package cn.elreza.ko.gp.vo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.InputDevice;

import cn.elreza.ko.gp.keymapping.KeyMappingManager;
import cn.elreza.ko.gp.misc.GamePadUtils;
import cn.elreza.ko.log.Logger;
import cn.elreza.ko.util.AppUtils;
import cn.elreza.ko.util.I18NUtils;

import com.yunos.tv.exdeviceservice.client.EXDevice;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class GamePad implements Parcelable, Comparable<GamePad> {

    private static final Logger LOG = Logger.getLogger(GamePad.class);

    /**
     * Same value as the default of deviceId, so a pad not built by from() reads as invalid.
     */
    public static final int INVALID_DEVICE_ID = Integer.MIN_VALUE;

    // ///////////////////////////////////////
    // 设备属性
    // ///////////////////////////////////////
    public String brandName;// 品牌
    private String descriptor = "";// 单一标识符
    /**
     * Being transient, this and the other transient fields are skipped by Gson's default
     * serialization, yet writeToParcel still writes deviceId, playerId, productId and vendorId.
     */
    public transient int deviceId = Integer.MIN_VALUE;// 设备ID
    public boolean isVirtual = false;// 是否是虚拟设备
    public String label;// 本地化显示名字
    public String name;// 设备名称
    /**
     * Starts at -1, and compareTo orders pads by this number, so unnumbered pads sort before
     * numbered ones.
     */
    public transient int playerId = -1;// 玩家编号
    public transient int productId;
    public transient int vendorId;
    public int sources;
    public Integer[] axisIds;
    public boolean isModeSupported = true;
    //保存手柄按键按下状态
    public int lastKeys = 0;
    
    public KOKeyMap keyMapInfo;
    public int fromPlatform = GamePadInfo.PLATFORM_ANDROID;//标记来自哪个平台
    public boolean isDownloadingKeyMapInfo;

	 public transient String occupiedBus;
	 public transient long least;
	 // socket连接地址
	 public transient SocketAddress sAddress;
	 // 手柄连接版本
	 public transient String version;
	 public transient boolean hasFiredEvent = false; // 标记有无发过事件
	 //完整的keymap信息所包含的KEYCODE总数
	 public int requiredMapKeysCount = KeyMappingManager.KEY_MAP_VALID_COUNT;
	 
	 
	 
	 //记录发现的普通手柄创建对应的虚拟设备Id
	 public List<Integer> associatedDeviceIds = new ArrayList<Integer>();
	 
	 public static final String BLUETOOTH_GAME_PAD_NAME = "Broadcom Bluetooth HID";
	 
	 public boolean haveStandardKeys = false;
	 /**
	  * haveStandardKeys() treats an exact, case-sensitive name match against this list as having
	  * standard keys.
	  */
	 public static final String[] STANDARD_GAME_PAD_NAMES = {
	     BLUETOOTH_GAME_PAD_NAME,
	};
	 
	 //XBOX模式名字列表
	 public static final String[] XBOX_MODE_NAME_LIST = {
	     "X-BOX",
	     "XBOX",
	     "WINDOWS",
	     "MICROSOFT",
	 };
	 
	 /**
	  * isRemoteCtrlAsGamePad compares an identifier against these entries by exact equality.
	  */
	 public static final String[] REMOTECTRL_AS_GP_DESCRIPTOR_LIST = {
	     "8fc8f592930f33fcc1f11fb0203987361bb18b0c",
	 };
	 
	
	 
	 
    /**
     * Falls back to the name when the descriptor is null or empty, so the result can be null when
     * the name is null too.
     */
    public String getIdentifier() {
        return TextUtils.isEmpty(descriptor) ? name : descriptor;
    }

    public void setIdentifier(String pDescriptor) {
        this.descriptor = pDescriptor;
    }

    /**
     * Uses the label only on a Chinese system and only when it is non-empty; otherwise the name is
     * used, which may itself be null.
     */
    public String getFriendlyName() {
        String _friendlyName = name;
        if (!TextUtils.isEmpty(label) && I18NUtils.isChineseSystem()) {
            _friendlyName = label;
        }
        return _friendlyName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change on one side must
     * be mirrored on the other. Fields not written, such as axisIds, fromPlatform, isModeSupported
     * and lastKeys, come back at their defaults.
     */
    public GamePad(Parcel pSource) {
        this.brandName = pSource.readString();
        this.descriptor = pSource.readString();
        this.deviceId = pSource.readInt();
        this.isVirtual = (pSource.readByte() == 1);
        this.label = pSource.readString();
        this.name = pSource.readString();
        this.playerId = pSource.readInt();
        this.productId = pSource.readInt();
        this.vendorId = pSource.readInt();
        this.sources = pSource.readInt();
        // A flag byte comes before the key map; when it is 0, no map was written and keyMapInfo
        // stays null.
        byte hasKeyMapFlag = pSource.readByte();
        if (hasKeyMapFlag > 0) {
            this.keyMapInfo = pSource.readParcelable(KOKeyMap.class.getClassLoader());
        }
        this.requiredMapKeysCount = pSource.readInt();
        this.haveStandardKeys = (pSource.readByte() == 1);
    }

    public GamePad() {
    }

    /**
     * Android finds this static field by name to rebuild GamePad objects from a Parcel.
     */
    public static final GamePad.Creator CREATOR = new GamePad.Creator();

    public static class Creator implements Parcelable.Creator<GamePad> {

        @Override
        public GamePad createFromParcel(Parcel source) {
            return new GamePad(source);
        }

        @Override
        public GamePad[] newArray(int size) {
            return new GamePad[size];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(brandName);
        dest.writeString(descriptor);
        dest.writeInt(deviceId);
        dest.writeByte(isVirtual ? (byte) 1 : (byte) 0);
        dest.writeString(label);
        dest.writeString(name);
        dest.writeInt(playerId);
        dest.writeInt(productId);
        dest.writeInt(vendorId);
        dest.writeInt(sources);
        // A null key map is encoded as a single 0 byte with nothing following it, which the Parcel
        // constructor relies on.
        byte hasKeyMapFlag = (byte) (keyMapInfo != null ? 1 : 0);
        dest.writeByte(hasKeyMapFlag);
        if (hasKeyMapFlag > 0) {
            dest.writeParcelable(keyMapInfo, flags);
        }
        dest.writeInt(requiredMapKeysCount);
        byte haveStandardKeyFlag = (byte) (haveStandardKeys ? 1 : 0);
        dest.writeByte(haveStandardKeyFlag);
    }

    @Override
    public String toString() {
        final StringBuilder sBuilder = new StringBuilder();
        sBuilder.append('{').append("isVirtual = " + isVirtual + ",").append("name = " + name + ",").append("label = " + label + ",").append("descriptor = " + descriptor + ",")
                .append("deviceId = " + deviceId + ",").append("hasMatchedKeyMap = " + hasMatchedKeyMap() + ",").append("isModeSupported = " + isModeSupported + ",")
                .append("playerId = " + playerId + ",").append("vendorId = " + vendorId + ",").append("productId = " + productId + ",").append("brandName = " + brandName);
        // Adds Object's own toString so that two pads with equal fields can still be told apart in
        // logs.
        sBuilder.append('}').append("@" + super.toString());
        return sBuilder.toString();
    }

    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        if (o == null || !(o instanceof GamePad)) {
            return isEquals;
        }
        final GamePad otherGamePad = (GamePad) o;
        // Pads with no identifier are never equal, not even to themselves.
        if (TextUtils.isEmpty(this.getIdentifier()) || TextUtils.isEmpty(otherGamePad.getIdentifier())) {
            return isEquals;
        }
        // Both the identifier and the device id must match, so the same pad seen under a new
        // device id counts as a different pad.
        isEquals = this.getIdentifier().equals(otherGamePad.getIdentifier()) && this.deviceId == otherGamePad.deviceId;
        return isEquals;
    }

    @Override
    public int compareTo(GamePad another) {
        int result;
        if (another != null) {
            if (this.playerId < another.playerId) {
                result = -1;
            } else if (this.playerId == another.playerId) {
                result = 0;
            } else {
                result = 1;
            }
        } else {
            result = 1;
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static GamePad from(InputDevice pDevice) {
        GamePad _gamePad = new GamePad();
        _gamePad.fromPlatform = GamePadInfo.PLATFORM_ANDROID;
        _gamePad.deviceId = pDevice.getId();
        // The descriptor is only available from Jelly Bean on; on older systems the identifier
        // stays empty and falls back to the name.
        if (AppUtils.isJellyBeanUpperVersion()) {
            _gamePad.setIdentifier(pDevice.getDescriptor());
        }
        _gamePad.name = pDevice.getName();
        _gamePad.isVirtual = pDevice.isVirtual();
        _gamePad.sources = pDevice.getSources();
        // Vendor and product ids need KitKat. At that level, an empty descriptor or one containing
        // ":vid:" is replaced by one generated from the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _gamePad.productId = pDevice.getProductId();
            _gamePad.vendorId = pDevice.getVendorId();

            if (TextUtils.isEmpty(pDevice.getDescriptor()) || pDevice.getDescriptor().contains(":vid:")) {
                String descriptor = GamePadUtils.generateIdentifier(pDevice);
                LOG.d("Ajust descriptor to : " + descriptor);
                _gamePad.setIdentifier(descriptor);
            }
        }

        List<Integer> axisIdList = new ArrayList<Integer>();
        // Keeps only ranges whose source includes the joystick class bit and drops ranges from
        // other sources.
        for (InputDevice.MotionRange range : pDevice.getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                axisIdList.add(range.getAxis());
            }
        }

        // toArray fills the presized array, so a pad with no joystick axes gets an empty array
        // rather than null.
        _gamePad.axisIds = new Integer[axisIdList.size()];
        axisIdList.toArray(_gamePad.axisIds);

        //处理XBOX特殊手柄
        if (isXboxMode(pDevice.getName())) {
            _gamePad.requiredMapKeysCount = 8;
            LOG.i("XboxMode，requiredMapKeysCount = " + _gamePad.requiredMapKeysCount);
        }
        return _gamePad;
    }

    /**
     * YunOS devices always get a generated identifier and use the vendor name as their brand.
     * Sources, the virtual flag and axisIds stay at their defaults, and axisIds is therefore null.
     */
    public static GamePad from(EXDevice pAliExDevice) {
        GamePad _gamePad = new GamePad();
        _gamePad.fromPlatform = GamePadInfo.PLATFORM_ALI_YUNOS;
        _gamePad.deviceId = pAliExDevice.getDeviceId();
        String descriptor = GamePadUtils.generateIdentifier(pAliExDevice);
        LOG.d("generateIdentifier: " + descriptor);
        _gamePad.setIdentifier(descriptor);
        _gamePad.name = pAliExDevice.getProductName();
        _gamePad.brandName = pAliExDevice.getVendorName();
        _gamePad.productId = pAliExDevice.getProductId();
        _gamePad.vendorId = pAliExDevice.getVendorId();

        return _gamePad;
    }

    /**
     * 是否完整匹配了获取到的KeyMap
     */
    public boolean hasMatchedKeyMap() {
        // Any one of three conditions is enough, so an Xbox-style name passes even with no key map
        // at all.
        boolean hasValidMatchedKeyMap =
                (this.keyMapInfo != null && this.keyMapInfo.isValid(this.requiredMapKeysCount)) || this.haveStandardKeys()
                        || isXboxMode(this.name);
        return hasValidMatchedKeyMap;
    }
    
    
    
    
    public static boolean isXboxMode(String pName){
        boolean result = false;
        if (pName != null) {
            for (String keyword : XBOX_MODE_NAME_LIST) {
                // Upper-casing makes the match case-insensitive; for example, "microsoft" matches
                // MICROSOFT.
                if (pName.toUpperCase(Locale.getDefault()).contains(keyword)) {
                    return true;
                }
            }
        }
        return result;
    }

    
    public boolean haveStandardKeys() {
        // A set flag wins outright. Otherwise a name match gives true for this call only and
        // leaves the field unchanged.
        boolean result = this.haveStandardKeys;
        if (!result) {
            for (int i = 0; i < STANDARD_GAME_PAD_NAMES.length; i++) {
                if (!TextUtils.isEmpty(this.name) && this.name.equals(STANDARD_GAME_PAD_NAMES[i])) {
                    result = true;
                    return result;
                }
            }
        }
        
        return result;
    }
   
    
    
    
    
    
    public boolean isRemoteCtrlAsGamePad() {
        String descriptor = this.getIdentifier();
        return isRemoteCtrlAsGamePad(descriptor);
    }

    /**
     * Returns false for a null descriptor.
     */
    public static boolean isRemoteCtrlAsGamePad(String pDescriptor) {
        boolean partened = false;
        if (pDescriptor != null) {
            for (String partenerDesc : REMOTECTRL_AS_GP_DESCRIPTOR_LIST) {
                if (partenerDesc.equals(pDescriptor)) {
                    partened = true;
                    break;
                }
            }
        }

        return partened;
    }

}
