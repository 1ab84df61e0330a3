/*
 * Uploads a file on a background thread through ReadData.postFile and hands the reply text to a
 * ResultsListener. The execute arguments are the URL, the file name and the MIME type, in that
 * order. An upload progress dialog appears only when the listener supplies a context and the app
 * reports a connection. Offline, nothing is sent and the listener gets a fixed error string that
 * PostQueue counts as a failure.
 */
package fuxx.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import fuxx.programm2.FuxxApp;
import fuxx.programm2.R;
import fuxx.programm2.ReadData;

public class HttpAsyncUpload extends AsyncTask<String, Void, String> {
	ProgressDialog dialog;
	ResultsListener listener;
	
	public HttpAsyncUpload setOnResultsListener(ResultsListener listener) {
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
				ReadData.postFile(params[0], params[1], params[2]);
	}

	@Override
    protected void onPostExecute(String result) {
       if (listener != null) {
    	   listener.processResult(result);
    	   try {
    		   // Null when onPreExecute skipped the dialog for lack of a context or a connection.
    		   if (dialog != null) {
    			   dialog.dismiss();      			   
    		   }
    	   } catch (IllegalArgumentException e) {
    		   // wenn während des Requests das Fenster geschlossen wird...
    	   }
       }
     }

}
