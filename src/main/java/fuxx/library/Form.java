/*
 * Shows a message dialog titled with the app name, with a single OK button that just closes it and
 * no back-key cancel; the resource-ID overload resolves the text and delegates.
 */
package fuxx.library;

import android.app.AlertDialog;
import android.content.Context;

import fuxx.programm2.R;

public class Form
{
	public static void ShowMessage(Context context, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.app_name)
			.setMessage(msg)
			.setCancelable(false)
			.setNeutralButton(context.getString(android.R.string.ok), null)
			.show();
  	}
	
	public static void ShowMessage(Context context, int resID)
	{
		ShowMessage(context, context.getString(resID));
  	}
}
