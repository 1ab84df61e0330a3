/*
 * Shows a student's theory or practice exam entries as a table under a fixed header row.
 * InitControl reads the student id, name, class and mode from the launching intent's extras,
 * relabels the four column headers by mode and keeps the table. LoadData then requests a relative
 * page chosen by mode, with the id appended, and the reply reaches processResult. There it is
 * split into records at '#' and fields at '|', and each record with at least four fields becomes a
 * row. In practice mode a button opens frmPraxis for a result, and a RESULT_OK return reloads the
 * table.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.regex.Pattern;

public class frmPruefungInfo extends Activity implements View.OnClickListener, ResultsListener {

    int stdID;
    String stdName;
    String stdClass;
    /**
     * Set once from the extras; it picks the header labels, the button's visibility and the page
     * LoadData requests.
     */
    Mode mode;
    TableLayout tbLayout;

    public enum Mode
    {
        Theory,
        Practice
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmpruefunginfo);

        // Must run before LoadData, which reads mode and stdID, and before any reply, because
        // processResult writes into tbLayout.
        InitControl();

        LoadData();
    }

    private void InitControl()
    {
        Button btnew = (Button) findViewById(R.id.frmpruefunginfo_btnNeu);
        btnew.setOnClickListener(this);

        //get the vars
        Bundle extras = getIntent().getExtras();
        stdID = extras.getInt("stdID");
        stdName = extras.getString("stdName");
        stdClass = extras.getString("stdClass");
        // The extra is read back as the enum object that was put in, so the caller has to pass a
        // Mode value under this key.
        mode= (Mode) extras.get("mode");

        //set Title
        setTitle(mode == Mode.Theory ? getString(R.string.theorie) : getString(R.string.praxis));

        if (mode == Mode.Theory) {
            ((TextView)findViewById(R.id.frmpruefunginfo_tvColName1)).setText(R.string.thema);
            ((TextView)findViewById(R.id.frmpruefunginfo_tvColName2)).setText(R.string.kl_);
            ((TextView)findViewById(R.id.frmpruefunginfo_tvColName3)).setText(R.string.typ);
            TextView tvCol4 = ((TextView)findViewById(R.id.frmpruefunginfo_tvColName4));
            tvCol4.setText(R.string.datum);
            // Hidden rather than removed, so theory entries can be viewed here but not added from
            // this screen.
            btnew.setVisibility(View.INVISIBLE);
        } else {
            ((TextView) findViewById(R.id.frmpruefunginfo_tvColName1)).setText(R.string.klasse);
            ((TextView) findViewById(R.id.frmpruefunginfo_tvColName2)).setText(R.string.art);
            ((TextView) findViewById(R.id.frmpruefunginfo_tvColName3)).setText(R.string.zeit);
            TextView tvCol4 = ((TextView) findViewById(R.id.frmpruefunginfo_tvColName4));
            tvCol4.setText(R.string.datum);
            btnew.setVisibility(View.VISIBLE);
        }

        tbLayout = (TableLayout)findViewById(R.id.frmpruefunginfo_tbInfo);
    }

    @Override
    public void onClick(View v) {

        Intent intent;

        switch (v.getId()) {

            case R.id.frmpruefunginfo_btnNeu:
                // Passes the same student extras on, plus an int under "mode". Request code 1 is
                // the one onActivityResult reacts to.
                intent = new Intent(this, frmPraxis.class);
                intent.putExtra("stdID", stdID);
                intent.putExtra("stdName", stdName);
                intent.putExtra("stdClass", stdClass);
                intent.putExtra("mode", 1);
                startActivityForResult(intent, 1);
                break;


            default: break;
        }
    }

    private void LoadData() {

        String url;
        //assign output page
        if(mode == Mode.Practice)
            url = "student_praxis.php?student_id=" + stdID;
        else
            url = "student_theorie.php?student_id=" + stdID;

        new HttpAsyncGet()
                .setOnResultsListener(this)
                .execute(url);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        switch(requestCode)
        {
            case 1:
                //if result is "OK"
                if (resultCode == RESULT_OK) {
                    // Reloading after the child reports RESULT_OK makes a newly added entry
                    // appear. Cancelled or other results leave the table as it is.
                    LoadData();
                }
                break;
            default: break;
        }

    }

    @Override
    public void processResult(String result) {

        // Clears every row after index 0, the header, so a reload replaces rows instead of
        // appending duplicates. This needs the header row to exist, because the count passed must
        // not be negative.
        tbLayout.removeViews(1, tbLayout.getChildCount() - 1);

        // String.split drops trailing empty strings, so a reply made only of '#' characters yields
        // an empty array. An empty reply yields one empty record, which the length check below
        // skips.
        String[] dataarray = result.split("#");

        if(dataarray.length <= 0)
            return;

        for (String element : dataarray) {

            // Pattern.quote is needed because a bare '|' is regex alternation. With no limit,
            // trailing empty fields are dropped, so "a|b|c|" gives three values and that record is
            // skipped.
            String[] values = element.split(Pattern.quote("|"));

            // Records with fewer than four fields are skipped. Fields past the fourth are ignored
            // by AddNewTableRow.
            if (values.length < 4)
                continue;

            AddNewTableRow(values);
        }
    }

    private void AddNewTableRow(String[] data) {
        TableRow tbrow = new TableRow(this);
        tbrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // ARGB colour: alpha 0xcc makes the black row background partly transparent.
        tbrow.setBackgroundColor(0xcc000000);

        TextView tv1 = new TextView(this);
        tv1.setText(data[0]);

        TextView tv2 = new TextView(this);
        tv2.setText(data[1]);

        TextView tv3 = new TextView(this);
        tv3.setText(data[2]);

        TextView tv4 = new TextView(this);
        tv4.setText(data[3]);

        tbrow.addView(tv1);
        tbrow.addView(tv2);
        tbrow.addView(tv3);
        tbrow.addView(tv4);

        //add the new row to the table
        tbLayout.addView(tbrow);
    }

    @Override
    public Context getContext() {
        // ResultsListener asks for a Context, and the activity itself serves as one.
        return this;
    }

}
