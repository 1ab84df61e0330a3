/*
 * Runs a GET on a background thread for the URL given as the first execute argument, via
 * ReadData.getUrlData. While it runs, a cancelable download progress dialog is shown in the
 * listener's context. The reply text goes to the listener's processResult before the dialog is
 * dismissed; with no listener set, no dialog appears and the result is dropped.
 */
package fuxx.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import fuxx.programm2.R;
import fuxx.programm2.ReadData;

public class HttpAsyncGet extends AsyncTask<String, Void, String> {
	ProgressDialog dialog;
	ResultsListener listener;
	
	/**
	 * Returns this so the call can be chained straight into execute.
	 */
	public HttpAsyncGet setOnResultsListener(ResultsListener listener) {
		this.listener = listener;
		return this;
	}
	
	@Override
    protected void onPostExecute(String result) {
       if (listener != null) {
    	   listener.processResult(result);
    	   try {
        	   dialog.dismiss();   		   
    	   } catch (IllegalArgumentException e) {
    		   // wenn während des Requests das Fenster geschlossen wird...
    	   }
       }
     }
	
	@Override
	protected void onPreExecute() {
		if (listener != null) {
			Context ctx = listener.getContext();
			dialog = ProgressDialog.show(ctx
					,ctx.getResources().getString(R.string.app_name)
					,ctx.getResources().getString(R.string.daten_runterladen_));
			dialog.setCancelable(true);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return ReadData.getUrlData(params[0]);
	}
}
