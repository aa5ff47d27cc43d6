/*
 * Constants naming the hosts, the servlet path prefix and the endpoint paths for game pad
 * requests; apiHost alone is non-final and can be reassigned at run time.
 */
package cn.elreza.ko.gp.misc;

public class ApiPaths {
    public static String apiHost = "api.gamehub.example";
    // CMSHOST: 指向CMS
    public static final String HOST_CMS = "cms.gamehub.example";
    /**
     * Joined into the upload path, giving tvHandKeyValue.
     */
    public static final String PREFIX_TV = "tv";
    // 目录前缀
    public static final String URL_PREFIX = "/elreza/servlet";
    // 获取不支持的蓝牙设备的名称列表
    public static final String GET_DEVICE_FILTER_NAMES = "game_forbiddendevice.fcg";
    // 获取服务端保存的自定义按键方案
    public static final String GET_GAME_PAD_MAPPING = "game_control.fcg?id=3";
    // 上传按键方案到服务端
    public static final String UPLOAD_GAME_PAD_MAPPING = PREFIX_TV + "HandKeyValue";
}
