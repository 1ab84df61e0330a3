/*
 * Posts a payload on a background thread and hands the reply text to a ResultsListener. The first
 * execute argument is the URL and the second is the payload. A progress dialog is shown only when
 * the listener supplies a context and the app reports a connection. Offline, no request is made
 * and the listener receives a fixed error string, which PostTask.processResult counts as a
 * failure.
 */
package fuxx.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import fuxx.programm2.FuxxApp;
import fuxx.programm2.R;
import fuxx.programm2.ReadData;

public class HttpAsyncPost extends AsyncTask<String, Void, String> {
	ProgressDialog dialog;
	ResultsListener listener;
	
	public HttpAsyncPost setOnResultsListener(ResultsListener listener) {
		this.listener = listener;
		return this;
	}
	
	@Override
	protected void onPreExecute() {
		Context ctx = null;
		if (listener != null) {
			ctx = listener.getContext();
		}
		if (ctx != null && FuxxApp.isConnected()) {
			dialog = ProgressDialog.show(ctx
					,ctx.getResources().getString(R.string.app_name)
					,ctx.getResources().getString(R.string.daten_hochladen_));
			dialog.setCancelable(true);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return (!FuxxApp.isConnected()) ? 
				"Error: no connection available" : 
				ReadData.postData(params[0], params[1]);
	}

	@Override
    protected void onPostExecute(String result) {
       if (listener != null) {
    	   listener.processResult(result);
    	   try {
    		   // The dialog stays null when onPreExecute had no context or no connection.
    		   if (dialog != null) {
    			   dialog.dismiss();      			   
    		   }
    	   } catch (IllegalArgumentException e) {
    		   // wenn während des Requests das Fenster geschlossen wird...
    	   }
       }
     }

}
