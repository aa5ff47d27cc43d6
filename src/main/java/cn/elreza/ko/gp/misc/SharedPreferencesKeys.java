/*
 * Key names for saved mapping and filter settings; renaming one leaves values stored under the old
 * key unread.
 */
package cn.elreza.ko.gp.misc;

public class SharedPreferencesKeys {
    public static final String KEY_MAPPING_PROFILE = "key_map_profile";
    public static final String GAME_PAD_FILTER_LIST   = "gamepad_filter_list";
    public static final String BUILT_IN_KEY_MAP_LOAD_FLAG = "built_in_key_map_load_flag";
}
