/*
 * Static getters and setters for app settings kept in one private SharedPreferences file, reached
 * through FuxxApp's application context. Each setter calls commit, which writes to disk
 * synchronously on the calling thread. When a key is absent the defaults are an empty string for
 * the server address, student list and token. The defaults are 0 for the last car ID, 90 for block
 * length, false for supervisor, and null for calendar data.
 */
package fuxx.programm2;

import android.content.Context;

public class clsSettings {
	/**
	 * The file name is used exactly as spelled; changing it would leave settings saved earlier
	 * behind in the old file.
	 */
	private static final String SETTINGS_NAME = "settigns";
	
	public static String getServerAddress() {
		return FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString("url", "");
	}
	
	public static void setServerAddress(String url) {
		FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit().putString("url", url).commit();
	}
	
	public static int getLastCarID() {
		return FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getInt("lastCarID", 0);
	}
	
	public static void setLastCarID(int carID) {
		FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit().putInt("lastCarID", carID).commit();
	}
	
	public static Integer getBlockLength() {
		// The stored int is autoboxed, so this getter never returns null.
		return FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getInt("blockLength", 90);
	}
	
	public static void setBlockLength(Integer blockLength) {
		// A null argument throws NullPointerException when it is unboxed for putInt.
		FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit().putInt("blockLength", blockLength).commit();
	}
	
	public static String getStudentList() {
		return FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString("studentList", "");
	}
	
	public static void setStudentList(String students) {
		FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit().putString("studentList", students).commit();
	}
	
	public static String getCalendarData() {
		// Returns null when nothing was saved, unlike the other string getters, which return an
		// empty string.
		return FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString("calendarData", null);
	}
	
	public static void setCalendarData(String calendarData) {
		FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit().putString("calendarData", calendarData).commit();
	}
	
	public static String getToken() {
		return FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString("regToken", "");
	}
	
	public static void setToken(String token) {
		FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit().putString("regToken", token).commit();
	}
	
	public static boolean isSupervisor() {
		return FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getBoolean("supervisor", false);
	}
	
	public static void setIsSupervisor(boolean supervisor) {
		FuxxApp.getContext().getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit().putBoolean("supervisor", supervisor).commit();
	}
}
