package fuxx.library;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Text files in the app's private storage, used as an offline cache of server replies.
 */
public class FileData {
	/**
	 * Creates the file empty when it does not exist yet.
	 */
	public static void InitFile(Context context, String fileName) {
		if (!CheckFileExsits(fileName, context))
			SaveFile(fileName, "", context);
	}

	/**
	 * The cached car list, "id;name|id;name".
	 */
	public static void InitCarsFile(Context context) {
		InitFile(context, "fahrzeug.txt");
	}

	public static boolean CheckFileExsits(String fileName, Context context) {
		return context.getFileStreamPath(fileName).exists();
	}

	/**
	 * The whole file as text, or "" when it is missing or unreadable.
	 */
	public static String OpenFile(String fileName, Context context) {
		try {
			InputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	public static void SaveFile(String fileName, String content, Context context) {
		try {
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
