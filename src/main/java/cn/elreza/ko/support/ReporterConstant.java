/*
 * Holds string keys used as analytics event IDs and property names across the device connect, APK
 * download and install flow. It also holds the app key and channel that Reporter.init passes to
 * the Umeng configuration.
 */
package cn.elreza.ko.support;

/**
 * 报表管理用到的一些常量
 */
public class ReporterConstant {
    /** 连接设备 */
    public static final String CONNECTED_CLIENT_ID = "connected_client";

    /** 开始下载APK */
    public static final String DOWNLOAD_APK_ID = "download_apk";

    /** 下载完成 */
    public static final String DOWNLOAD_FINISH_ID = "download_finish";

    /** 下载结果 */
    public static final String DOWNLOAD_RESULT = "download_result";

    /** 下载链接 */
    public static final String DOWNLOAD_URL = "download_url";

    /** 安装类型 */
    public static final String INSTALL_TYPE = "install_type";

    /** 开始安装Apk */
    public static final String INSTALL_CALL_ID = "install_call";

    /** 安装完成 */
    public static final String INSTALL_FINISH_ID = "install_finish";

    /** 安装APK的渠道 */
    public static final String INSTALL_APP_CHANNEL = "install_app_channel";

    /**
     * Read only by Reporter.init, which hands it to AnalyticsConfig.setAppkey.
     */
    public static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
    /**
     * Passed to AnalyticsConfig.setChannel, so every reported event carries this channel.
     */
    public static final String UMENG_CHANNEL = "KOBOX";
}
