/*
 * Callback for the HTTP async tasks, giving the reply text and a dialog context.
 */
package fuxx.library;

import android.content.Context;

public interface ResultsListener {
	void processResult(String result);
	Context getContext();
}
