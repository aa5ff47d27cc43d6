/*
 * Stand-in for the YunOS external-device service, which these machines lack: the log switches the
 * code sets, kept here and read by nothing else.
 */
package com.yunos.tv.exdeviceservice;

public class Global {
    public static boolean ENABLE_LOGD = false;
    public static boolean ENABLE_LOGE = true;
    public static boolean ENABLE_LOGI = false;
}
