/*
 * String keys for game pad data, key events and device ids; the writer and the reader must use the
 * same constant.
 */
package cn.elreza.ko.gp.misc;

public class IntentKeys {

    public static final String GP_PROVIDER = "game_pad_provider";

    public static final String KEY_EVENT = "key_event";

    public static final String DEVICE_ID = "Device_id";

    public static final String GAME_PAD_LIST = "game_pad_list";
    
    public static final String GAME_PAD = "game_pad";

}
