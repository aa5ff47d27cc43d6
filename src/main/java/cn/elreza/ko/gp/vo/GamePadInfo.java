/*
 * Holds raw pad details exchanged as JSON through Gson, with JSON keys fixed by SerializedName,
 * along with the platform codes that GamePad.fromPlatform also uses.
 */
package cn.elreza.ko.gp.vo;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 提供GamePad的原始数据信息
 */
public class GamePadInfo implements Serializable {

    @SerializedName("name")
    public String name;
    
    @SerializedName("brandName")
    public String brandName;
    
    @SerializedName("label")
    public String label;
    
    @SerializedName("descriptor")
    public String descriptor;
    
    @SerializedName("standardOnPlatform")
    public int standardOnPlatform;
    
    public static final int PLATFORM_NONE = 0;
    public static final int PLATFORM_ANDROID = 1;
    public static final int PLATFORM_ALI_YUNOS = 2;
    
    
    /**
     * Gson uses this no-arg constructor when one exists, so JSON without a standardOnPlatform key
     * leaves it at PLATFORM_NONE.
     */
    public GamePadInfo() {
        standardOnPlatform = PLATFORM_NONE;
    }
    
    /**
     * Same fallback as GamePad: the name is used when the descriptor is null or empty.
     */
    public String getIdentifier() {
        return TextUtils.isEmpty(descriptor) ? name : descriptor;
    }

    public void setIdentifier(String pDescriptor) {
        this.descriptor = pDescriptor;
    }
    
}
