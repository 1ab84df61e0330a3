/*
 * Lists the tasks still waiting in PostQueue as a multiple-choice list and lets the user resend or
 * delete the checked ones. Upload counts each checked task still queued and sends it with this
 * screen as listener. onPostTaskResult counts the replies down, warns if any failed and reloads
 * after the last one. Delete removes the checked tasks and reloads at once. loadTaskList closes
 * the screen when the queue is empty.
 */
package fuxx.programm2;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import fuxx.library.PostQueue;

import java.util.List;

public class frmUploadFiles extends Activity implements View.OnClickListener, PostQueue.PostQueueResultListener
{
	private ListView listView;
	private List<PostQueue.PostTask> tasks;
	/**
	 * Replies still awaited from the current upload; reset on each upload press.
	 */
	private int numExpectedResults;
	/**
	 * Failed replies in the current upload.
	 */
	private int numReceivedFailures;
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.frmuploadfiles);

      findViewById(R.id.frmuploadfiles_btnUpload).setOnClickListener(this);
      findViewById(R.id.frmuploadfiles_btnDelete).setOnClickListener(this);
      
      listView = (ListView)findViewById(R.id.listView1);
      listView.setBackgroundColor(0xCC000000);
      loadTaskList();
    }
   
   private void loadTaskList(){
	   // The adapter wraps this same list, so list positions index straight into tasks.
	   tasks = PostQueue.getInstance().getTaskList();
	   listView.setAdapter(new ArrayAdapter<PostQueue.PostTask>(this, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, tasks));
	   if(tasks.size()==0)
		   finish();
   }
   
	@Override
	public void onClick(View v) {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		switch(v.getId()){
			case R.id.frmuploadfiles_btnUpload:
				// If nothing checked is still queued, the count stays 0 and no reply and no reload
				// follow.
				numExpectedResults = 0;
				numReceivedFailures = 0;
				for(int i=0; i<listView.getCount(); i++){
					// A task that is no longer queued sends nothing, so it is not counted.
					if(checked.get(i) && tasks.get(i).isStillValid()){
						numExpectedResults++;
						tasks.get(i).tryToSend(this, this);
					}
				}
				break;
			case R.id.frmuploadfiles_btnDelete:
				for(int i=0; i<listView.getCount(); i++){
					if(checked.get(i)){
						// Uses tasks from before the reload, so positions still match what the
						// user checked.
						PostQueue.getInstance().clearTask(tasks.get(i));
					}
				}
				loadTaskList();
				break;
		}
	}

	@Override
	public void onPostTaskResult(boolean succeeded) {
		if(!succeeded)
			numReceivedFailures++;
		numExpectedResults--;
		
		// E.g. 3 sent with 1 failing: after the third reply the count is 0 and failures 1, so the
		// toast shows, then the list reloads.
		if(numExpectedResults == 0){
			if(numReceivedFailures>0)
				Toast.makeText(this, R.string.die_daten_konnten_momentan_nicht, Toast.LENGTH_LONG).show();
			loadTaskList();
		}
	}



}
