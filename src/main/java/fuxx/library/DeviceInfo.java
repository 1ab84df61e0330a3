package fuxx.library;

import android.os.Build;

public class DeviceInfo {
	/**
	 * The device's serial number. The school's server knows the device by it.
	 */
	public static String getSerialNumber() {
		return Build.SERIAL;
	}
}
