/*
 * Lists a student's saved routes from the server; a tap opens the route in frmGpsTrace, and a long
 * press deletes it after confirmation. loadData requests the list, and processResult turns the
 * reply into a MatrixCursor behind a two-line list. After a delete request returns, loadData runs
 * again, so the list shows the server's current state.
 */
package fuxx.programm2;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.regex.Pattern;

public class frmGpsTraceList extends ListActivity implements ResultsListener {

	private int stdID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Required extra; it is used for listing, deleting, and is passed on when a route is
		// opened.
		stdID = getIntent().getExtras().getInt("stdID");

		getListView().setBackgroundColor(Color.parseColor("#CC000000"));

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, final long id) {
				
				new AlertDialog.Builder(frmGpsTraceList.this)
				.setMessage(R.string.route_l_schen_)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									// The id is the row's "_id" column, which SimpleCursorAdapter
									// reports as the item id, so it is the route id from the
									// server.
									String url = "delete_route.php?student_id="+stdID+"&route_id="+id;
									new HttpAsyncGet().setOnResultsListener(new ResultsListener() {
										
										@Override
										public void processResult(String result) {
											// The reply is not inspected; the list is simply
											// fetched again.
											loadData();
											
										}

										@Override
										public Context getContext() {
											return frmGpsTraceList.this;
										}
									}).execute(url);
				}
				}).setNegativeButton(android.R.string.no,null).show();
				
				return true;
			}
		});
		
		loadData();
	}

	void loadData()
	{
		String url = "get_route_list.php?student_id="+stdID;
		new HttpAsyncGet().setOnResultsListener(this).execute(url);
	}
	
	@Override
	public void processResult(String result) {
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "title",
				"subtitle" });

		// Routes are separated by "#" and fields by "|": [0] id, [1] name, [2] and [3] are shown
		// before the name, [4] minutes and [5] km; entries with fewer than six fields are skipped.
		String[] routes = result.split("#");

		for (String route:routes) {
			String[] routeDetails = route.split(Pattern.quote("|"), -1);
			if (routeDetails.length >= 6) {
				// The km value may use a comma, which is replaced before parsing, so "3,5" becomes
				// 3.5 and is shown with two decimals.
				c.addRow(new Object[] {Integer.parseInt(routeDetails[0]), String.format("%s %s %s",routeDetails[2],routeDetails[3],routeDetails[1]),
						String.format("%.2f km, %s Min.",Double.parseDouble(routeDetails[5].replace(",", ".")),routeDetails[4]) });
			}
		}

		setListAdapter(new SimpleCursorAdapter(frmGpsTraceList.this,
				android.R.layout.two_line_list_item, c, new String[] { "title",
						"subtitle" }, new int[] { android.R.id.text1,
						android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, frmGpsTrace.class);
		intent.putExtra("stdID", stdID);
		// Passed as a long, which frmGpsTrace reads with getLong and which also switches it into
		// show mode.
		intent.putExtra("routeID", id);
		startActivity(intent);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
