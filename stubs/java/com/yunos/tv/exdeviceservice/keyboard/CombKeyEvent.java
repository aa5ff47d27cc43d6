/*
 * Stand-in for the YunOS external-device service, which these machines lack: a key combination,
 * which the code takes and ignores.
 */
package com.yunos.tv.exdeviceservice.keyboard;

public class CombKeyEvent {
}
