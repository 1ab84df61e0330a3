/*
 * Shows calendar events from a JSON array as a two-line list: the title, then the German-formatted
 * date, weekday, start and end time. onCreate either restores the raw JSON from the saved state or
 * requests it with HttpAsyncGet, which hands the response to processResult. processResult parses
 * it into parsedEvents and builds the list. Tapping a row opens the calendar at that event's
 * start, and returning from the calendar fetches the list again.
 */
package fuxx.programm2.cal;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListAct extends ListActivity implements ResultsListener {

    String eventList;
    /**
     * Parsed events in list order; a clicked row's position indexes straight into this array.
     */
    JSONArray parsedEvents;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getListView().setBackgroundColor(0xCC000000);
        if(savedInstanceState != null)
            eventList = savedInstanceState.getString("events");
        if (eventList==null || eventList.equals("")) {
            loadData();
        } else {
            processResult(eventList);
        }
    }

    /**
     * A null body is read as "[]" and invalid JSON becomes an empty array, so either way the
     * activity finishes instead of showing an empty list.
     */
    @Override
    public void processResult(String data) {
        try {
            String events = data==null ? "[]" : data;
            parsedEvents = new JSONArray(events);
        } catch (JSONException e) {
            parsedEvents = new JSONArray();
            e.printStackTrace();
        }
        if (parsedEvents.length()==0) {
            finish();
        } else {
            // SimpleCursorAdapter needs the "_id" column; it holds the array index, so cursor rows
            // and JSON entries line up.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "subtitle"});
            SimpleDateFormat dfParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dfDate = new SimpleDateFormat("dd.MM.yyyy (EEE)", Locale.GERMANY);
            SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
            for (int i=0; i<parsedEvents.length(); i++) {
                JSONObject event = new JSONObject();
                Date start = new Date();
                Date end = new Date();
                // A failure keeps the remaining defaults: unparsed times show the current moment,
                // and an unreadable entry or missing title shows "--".
                try {
                    event = parsedEvents.getJSONObject(i);
                    start = dfParse.parse(event.getString("start"));
                    end = dfParse.parse(event.getString("end"));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A start at 14:30 and end at 16:00 give "dd.MM.yyyy (weekday) @ 14:30 – 16:00".
                cursor.addRow(new Object[]{i, event.optString("title", "--"),
                                        String.format("%s @ %s \u2013 %s", dfDate.format(start), dfTime.format(start), dfTime.format(end))});
            }
            setListAdapter(new SimpleCursorAdapter(this, android.R.layout.two_line_list_item, cursor,
                            new String[]{"title", "subtitle"}, new int[] {android.R.id.text1, android.R.id.text2}));
        }
    }

    private void loadData() {
        new HttpAsyncGet().setOnResultsListener(this).execute("kalender_termine_unconf.php");
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("events", eventList);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        SimpleDateFormat dfParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The clicked entry's start is parsed again; if it is malformed, the error is only
            // logged and nothing opens.
            Date startDate = dfParse.parse(parsedEvents.getJSONObject(position).getString("start"));
            Intent i = new Intent(this, CalendarAct.class);
            i.putExtra("initialDate", startDate);
            startActivityForResult(i, 0);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whatever the result code is, so changes made in the calendar appear.
        loadData();
    }

    public Context getContext() {
        return this;
    }
}
