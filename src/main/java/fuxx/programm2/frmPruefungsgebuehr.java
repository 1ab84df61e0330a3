/*
 * Lists a student's exam fees, one table row per record, each with a read-only checkbox. onCreate
 * reads the student id from the extras and requests pruefungsgeb.php for it. processResult clears
 * all rows below the header and splits the reply at '#' into records and at '|' into fields. Each
 * record with at least four fields is added as checkbox plus three text cells.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.regex.Pattern;

public class frmPruefungsgebuehr extends Activity implements ResultsListener {

    int stdID;
    TableLayout tblayout;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmpruefungsgebuehr);

        tblayout = (TableLayout) findViewById(R.id.frmpruefungsgebuehr_tlInfo);

        stdID = getIntent().getExtras().getInt("stdID");

        LoadData();
    }

    private void LoadData() {

        String url = "pruefungsgeb.php?student_id=" + stdID;

        new HttpAsyncGet()
                .setOnResultsListener(this)
                .execute(url);
    }


    @Override
    public void processResult(String result) {

        //cleanup
        tblayout.removeViews(1, tblayout.getChildCount() - 1);

        String[] dataarray = result.split("#");

        if(dataarray.length <= 0)
            return;

        for (String element : dataarray) {

            // A limit of -1 keeps trailing empty fields. "a|b|c|" therefore still has four values,
            // with an empty last one that leaves the box unchecked.
            String[] values = element.split(Pattern.quote("|"), -1);

            if (values.length < 4)
                continue;

            AddNewTableRow(values);
        }
    }

    private void AddNewTableRow(String[] data) {
        TableRow tbrow = new TableRow(this);
        tbrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An opaque black background. With one pixel of bottom padding, a thin strip of that
        // background shows below each row's cells.
        tbrow.setBackgroundColor(0xff000000);
        tbrow.setPadding(0, 0, 0, 1);

        CheckBox chk1 = new CheckBox(this);
        chk1.setGravity(Gravity.RIGHT);
        // Only the exact text "1" ticks the box; any other value, including an empty one, leaves
        // it clear.
        chk1.setChecked(data[3].equalsIgnoreCase("1"));
        // Not clickable, so the box only displays the server value and the user cannot toggle it.
        chk1.setClickable(false);

        TextView tv1 = new TextView(this);
        tv1.setText(data[0]);

        TextView tv2 = new TextView(this);
        tv2.setText(data[1]);

        TextView tv3 = new TextView(this);
        tv3.setText(data[2]);

        // The checkbox comes first in the row even though it shows field 3, so the visible column
        // order differs from the field order.
        tbrow.addView(chk1);
        tbrow.addView(tv1);
        tbrow.addView(tv2);
        tbrow.addView(tv3);

        //add the new row to the table
        tblayout.addView(tbrow);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
