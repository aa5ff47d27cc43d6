/*
 * Runs the USB and input-device listing commands through Shell and gives their output to the
 * caller's callback.
 */
package cn.elreza.ko.gp.utils;

public class SystemUtil {

	public static void lsusb(Shell.ShellOut out) {
		Shell.runOnSeparateProgress("lsusb\n", out);
		
	}
	
	public static void catInputDevices(Shell.ShellOut out) {
		Shell.runOnSeparateProgress("cat /proc/bus/input/devices\n", out);
	}
	
	
}
