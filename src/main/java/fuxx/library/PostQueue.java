/*
 * Keeps outgoing requests as serialized PostTask files in the app's private files directory, so
 * that they persist until they are sent. postTask writes a task, getTaskList reads every task back
 * in name order, and clearTask deletes a task file with its attached upload file. A PostTask sends
 * its data post and optional file upload through HttpAsyncPost and HttpAsyncUpload, acting as
 * their listener. Once every request it started has answered, it either clears its files or
 * restarts the post queue service, then reports one boolean to a PostQueueResultListener.
 */
package fuxx.library;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import fuxx.programm2.FuxxApp;
import fuxx.programm2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostQueue {
	private static final PostQueue instance = new PostQueue();
	private static final String EXTENSION = ".postit";
	
	private PostQueue() {}
	
	public static PostQueue getInstance() {
		return instance;
	}
		
	/**
	 * False if the task file could not be written.
	 */
	public boolean postTask(PostTask task) {
		FileOutputStream fileOut = null;
		try {
			// MODE_PRIVATE replaces any file already stored under the same task name.
			fileOut = FuxxApp.getContext().openFileOutput(
					task.getFileName(), Context.MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(task);
			out.close();
			fileOut.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Covers the path where writing threw before the explicit closes ran.
			if (fileOut != null) try { fileOut.close(); } catch (IOException e) {}
		}
	}
	
	public void postAndSendTask(final Activity context, 
			PostTask task, 
			final PostQueueResultListener listener) {
		
		// The task is written to disk before sending, so it stays queued if sending fails. A task
		// that could not be written is still sent, but a failure then keeps the screen open.
		task.tryToSend(postTask(task) ? listener : new PostQueueResultListener() {
			@Override
			public void onPostTaskResult(boolean success) {
				if (success)
					listener.onPostTaskResult(true);
				else
					Toast.makeText(context, R.string.die_daten_konnten_momentan_nicht, Toast.LENGTH_LONG).show();
			}
		}, context);
	}
	
	/**
	 * deleteFile acts on the app's private files directory, so the attached file is removed only
	 * if its name refers to a file there.
	 */
	public void clearTask(PostTask task) {
		FuxxApp.getContext().deleteFile(task.getFileName());
		if (task.file != null) {
			FuxxApp.getContext().deleteFile(task.file.fileName);
		}
	}
	
	public List<PostTask> getTaskList() {
		File[] taskFiles = FuxxApp.getContext()
				.getFilesDir()
				.listFiles(new FilenameFilter() {					
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(EXTENSION);
					}
				});
		// Names begin with the creation time in milliseconds, so sorting by name puts older tasks
		// first while the timestamps have equal digit counts.
		Arrays.sort(taskFiles);
		ArrayList<PostTask> result = new ArrayList<PostTask>();
		// A file that cannot be read or deserialized is skipped and left on disk.
		for (File taskFile : taskFiles) {
			FileInputStream fileIn = null;
			try {
				fileIn = new FileInputStream(taskFile);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				result.add((PostTask) in.readObject());
				in.close();
				fileIn.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fileIn != null) try { fileIn.close(); } catch (IOException e) {}
			}
		}
		return result;
	}
	
	/**
	 * Finishes the activity in both cases, setting RESULT_OK only on success; on failure a toast
	 * is shown as well.
	 */
	public static PostQueueResultListener getStandartResultListener(final Activity activity) {
		return new PostQueueResultListener() {					
			@Override
			public void onPostTaskResult(boolean success) {
				if (!success) {
					Toast.makeText(activity, 
							R.string.die_daten_konnten_momentan_nicht, 
							Toast.LENGTH_LONG).show();
				} else {
					activity.setResult(Activity.RESULT_OK);
				}
				activity.finish();
			}
		};
	}
	
	/**
	 * The url, file name and MIME type are passed in that order to HttpAsyncUpload, and the file
	 * name is also what clearTask deletes.
	 */
	public static class PostTaskFileStruct implements Serializable {
		private static final long serialVersionUID = -686217794261065673L;
		private final String url;
		private final String fileName;
		private final String mimeType;
		
		public PostTaskFileStruct(String url, String fileName, String mimeType) {
			this.url = url;
			this.fileName = fileName;
			this.mimeType = mimeType;
		}
	}
	
	public static class PostTask implements Serializable, ResultsListener {
		private static final long serialVersionUID = 1499700653284013310L;
		/**
		 * Fixed at construction and kept through serialization, so a reloaded task keeps the same
		 * file name.
		 */
		private final long createdOn = new Date().getTime();
		private final String description;
		private final String dataUrl;
		private final String payload;
		private final PostTaskFileStruct file;
		private int numExpectedTasks;
		private int numFailedTasks;
		/**
		 * Set only by tryToSend. An Activity is not Serializable, so a task must be written by
		 * postTask before tryToSend fills this in.
		 */
		private Activity context;
		private PostQueueResultListener listener;
		
		public PostTask(String description, String dataUrl, 
				String payload, PostTaskFileStruct file) {
			this.description = description;
			this.dataUrl = dataUrl;
			this.payload = payload;
			this.file = file;
		}
		
		/**
		 * Example: createdOn 5000 and a hash of -42 give "5000_-42.postit"; a negative hash puts a
		 * minus sign in the name.
		 */
		private String getFileName() {
			return String.format("%d_%d%s", createdOn, 
					(dataUrl + description).hashCode(), EXTENSION);
		}
		
		/**
		 * True until clearTask has deleted the file after a fully successful send.
		 */
		public boolean isStillValid() {
			return Arrays.asList(FuxxApp.getContext().fileList())
				.contains(getFileName());
		}
		
		/**
		 * Resets both counters, then starts the data post and the file upload independently. If
		 * dataUrl and file are both null, nothing starts and the listener is never called.
		 */
		public void tryToSend(PostQueueResultListener listener, Activity context) {
			this.listener = listener;
			this.context = context;
			numExpectedTasks = 0;
			numFailedTasks = 0;
			
			if (dataUrl != null) {
				numExpectedTasks++;
				new HttpAsyncPost()
					.setOnResultsListener(this)
					.execute(dataUrl, payload);
			}
			if (file != null) {
				numExpectedTasks++;
				new HttpAsyncUpload()
					.setOnResultsListener(this)
					.execute(file.url, file.fileName, file.mimeType);
			}
		}

		@Override
		public void processResult(String result) {
			numExpectedTasks--;
			boolean successResult;
			try {
				successResult = new JSONObject(result)
					.getString("success").equals("1");
			} catch (JSONException e) {
				successResult = result.trim().equals("1");
			}
			if (!successResult) {
				numFailedTasks++;
			}
			// Example with both requests started: the post succeeds and the upload returns the
			// offline error string, so the failure count is 1. The file is kept, the service is
			// started to retry, and the listener gets false.
			if (numExpectedTasks == 0) {
				boolean success = numFailedTasks == 0;
				if (success) {	
					getInstance().clearTask(this);
				} else {
					FuxxApp.getContext().startService(
							FuxxApp.getPostQueueService());
				}
				if (listener != null) {
					listener.onPostTaskResult(success);
				}
			}					
		}

		@Override
		public Context getContext() {
			return context;
		}
		
		@Override
		public String toString() {
			return description;
		}
	}
	
	/**
	 * Called once per tryToSend, after the last started request has answered.
	 */
	public interface PostQueueResultListener {
		void onPostTaskResult(boolean success);
	}
}
