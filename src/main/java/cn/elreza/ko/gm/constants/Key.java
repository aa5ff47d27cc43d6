package cn.elreza.ko.gm.constants;

/**
 * 用于游戏管理模块的各类KEY常量定义类
 *
 */
public class Key {

    /**
     * concat adds no separator. INTENT_JNI_CALLBACK is "cn.elreza.ko.gm.constants.KeyJNICallback",
     * while SP_UPDATE_GAME_INFO_TIME has its own leading dot.
     */
    private static final String ROOT = Key.class.getName();

    // intent key
    public static final String INTENT_JNI_CALLBACK = ROOT.concat("JNICallback");
    public static final String INTENT_JNI_USERDATA = ROOT.concat("JNIUserData");

    // bundle key
    /** Bundle Key，解压文件总字节数 */
    public static final String BUNDLE_UNZIP_TOTALBYTES = ROOT.concat("Unzip.TotalBytes");
    /** Bundle Key，解压已完成字节数 */
    public static final String BUNDLE_UNZIP_PROCESSEDBYTES = ROOT.concat("Unzip.ProcessedBytes");
    /** Bundle Key，解压过程中的游戏ID */
    public static final String BUNDLE_UNZIP_GAMEID = ROOT.concat("Unzip.GameID");
    /** Bundle Key，解压过程中发生异常 */
    public static final String BUNDLE_UNZIP_ERROR_MESSAGE = ROOT.concat("Unzip.ErrorMessage");

    // sharedpreference key
    public static final String SP_UPDATE_GAME_INFO_TIME = ROOT.concat(".UpdateGameInfoFromServerTime");

}
