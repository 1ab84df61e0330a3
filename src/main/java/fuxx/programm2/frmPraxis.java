/*
 * Records a practical lesson for one student, who signs in a SignatureView. The statement text,
 * date, time range, class, lesson type and car are filled from the Intent extras or from defaults.
 * Once a signature is drawn, the other inputs are locked until the field is cleared. Saving writes
 * the signature as a PNG to private storage, then queues one PostTask that posts the lesson data
 * and uploads that file. The car list is read from the cached fahrzeug.txt at start and refreshed
 * from cars_list.php, whose answer overwrites the cache and rebuilds the spinner.
 */
package fuxx.programm2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import fuxx.library.FileData;
import fuxx.library.Form;
import fuxx.library.HttpAsyncGet;
import fuxx.library.PostQueue;
import fuxx.library.ResultsListener;
import fuxx.library.SignatureView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

public class frmPraxis extends Activity implements View.OnClickListener, ResultsListener {
    /**
     * carIDs[i] is the id of the car shown at spinner position i. carID is the car to preselect
     * and, after saving, the one sent.
     */
    int[] carIDs;
    int carID;
    TextView tvDate;
    TextView edTime;
    TextView tvStatement;
    SignatureView signatureView;
    Spinner spType;
    Spinner spStdClass;
    Spinner spCars;

    /**
     * startTime and endTime are used for their clock time only; the day comes from selectedDate,
     * and the two are formatted separately when sending.
     */
    Date startTime, endTime, selectedDate;

    /**
     * stdClass is a comma-separated list of classes, one per entry in spStdClass.
     */
    String stdClass;
    String stdName;
    int stdID;

    int numFailedUploads = 0;
    int numCompletedUploads = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmpraxis);

        Bundle extras = getIntent().getExtras();
        stdID = extras.getInt("stdID", 0);
        stdName = extras.getString("stdName");
        stdClass = extras.getString("stdClass");
        String lessonType = extras.getString("lessonType");

        carID = extras.getInt("carID", 0);

        selectedDate = (Date) extras.get("date");// Datum des Events
        startTime = (Date) extras.get("startTime");// Startzeit des Events
        endTime = (Date) extras.get("endTime");// Endzeit des Events

        tvDate = (TextView) findViewById(R.id.tvDate);
        spStdClass = (Spinner) findViewById(R.id.frmpraxis_spClass);
        spType = (Spinner) findViewById(R.id.frmpraxis_spType);
        spCars = (Spinner) findViewById(R.id.frmpraxis_spCars);
        edTime = (TextView) findViewById(R.id.frmpraxis_edTime);
        tvStatement = (TextView) findViewById(R.id.frmpraxis_tvStatement);
        signatureView = (SignatureView) findViewById(R.id.signatureView);

        findViewById(R.id.btnClear).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        edTime.setOnClickListener(this);
        tvDate.setOnClickListener(this);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // The signature area is as wide as the display and a third as high, e.g. 1080 pixels wide
        // gives 360 high.
        signatureView.setLayoutParams(new TableLayout.LayoutParams(width, width / 3));
        signatureView.setOnDrawnStateChangedListener(new SignatureView.OnDrawnStateChangeListener() {
            @Override
            public void onDrawnStateChanged(boolean isDrawn) {
                // While a signature exists, the class, car, type, time and date inputs are
                // disabled, so the signed values cannot change afterwards. Clearing re-enables
                // them and disables btnClear.
                spStdClass.setEnabled(!isDrawn);
                spCars.setEnabled(!isDrawn);
                spType.setEnabled(!isDrawn);
                edTime.setEnabled(!isDrawn);
                tvDate.setEnabled(!isDrawn);
                findViewById(R.id.btnClear).setEnabled(isDrawn);
            }
        });

        signatureView.clearField();

        // For example, "B,BE" offers the classes B and BE.
        String[] classes = stdClass.split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, classes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStdClass.setAdapter(adapter);
        spStdClass.setOnItemSelectedListener(spOnItemSelectedListener);

        Resources res = getResources();
        // lessonTypeValues and lessonTypeNames are parallel arrays: the spinner shows the names,
        // and the same index selects the value sent. A lessonType not among the values leaves the
        // first entry selected.
        List<String> lessonTypeValues = Arrays.asList(res.getStringArray(R.array.lessonTypeValues));
        ArrayList<String> lessonTypeNames = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.lessonTypeNames)));
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lessonTypeNames);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(typeAdapter);

        if (lessonType == null)
            lessonType = lessonTypeValues.get(0);
        if (lessonTypeValues.contains(lessonType)) {
            spType.setSelection(lessonTypeValues.indexOf(lessonType));
        }

        // The car file is initialised before updateCarsSpinner reads fahrzeug.txt.
        FileData.InitCarsFile(this);
        updateCarsSpinner();

        if (selectedDate == null) {// für eigene Event ist das datum für heute
            selectedDate = new Date();
            endTime = new Date();
            // Without a date in the extras, the lesson ends now and starts one block length
            // earlier; a block length of 45 puts the start 45 × 60000 = 2,700,000 ms before. The L
            // suffix keeps the multiplication in long arithmetic.
            startTime = new Date(endTime.getTime() - clsSettings.getBlockLength() * 60000L);
        }
        updateInterface();

        LoadData();
    }

    void updateCarsSpinner() {
        String result = FileData.OpenFile("fahrzeug.txt", this);
        // A carID of 0, meaning no extra was given, falls back to the last car stored by saveData.
        if (carID == 0)
            carID = clsSettings.getLastCarID();

        String carName = "";
        // For example, "1;Car A|7;Car B|x;Bad|3" yields ids 1, 7 and 3 with names Car A, Car B and
        // 3. The third entry fails parseInt and is skipped, and an entry without a name shows its
        // id. carIDs is sized to all entries, so slots left by skipped entries stay 0 at the end.
        String[] cars = result.split(Pattern.quote("|"));
        ArrayList<String> carNames = new ArrayList<String>();
        carIDs = new int[cars.length];
        for (int i = 0; i < cars.length; i++) {
            // Entries whose id is not a number are skipped silently. carIDs is filled at the
            // spinner position, so a skipped entry leaves no gap.
            try {
                String[] temp = cars[i].split(";");
                carIDs[carNames.size()] = Integer.parseInt(temp[0]);
                carNames.add(temp.length > 1 ? temp[1] : temp[0]);
                // If several entries carry carID, the last one's name is kept, and getPosition
                // below selects the first entry with that name.
                if (carIDs[carNames.size() - 1] == carID)
                    carName = carNames.get(carNames.size() - 1);
            } catch (Exception ignored) {
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, carNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCars.setAdapter(adapter);
        spCars.setSelection(adapter.getPosition(carName), true);
    }

    final private AdapterView.OnItemSelectedListener spOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long rowID) {
            if (view != null) {
                updateInterface();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Updates the statement text with name and class, the date text and the time text
     */
    void updateInterface() {
        // The statement is rebuilt from stdName and the selected class, so changing the class
        // updates the text the student signs.
        String selectedClass = spStdClass.getSelectedItem().toString();
        tvStatement.setText(MessageFormat.format(getString(R.string.ich_1_s_best_tige_mit_meiner_unterschrift_folgende_fahrstunde_der_klasse_2_s_), stdName, selectedClass));

        SimpleDateFormat df = new SimpleDateFormat("dd. MMM yyyy"); // Locale is taken from device setting
        tvDate.setText(df.format(selectedDate));
        SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");
        edTime.setText(df2.format(startTime) + " - " + df2.format(endTime));
    }

    /**
     * Berechnet die Dauer der Fahrschulstunde in [min]
     */
    int getDuration() {
        // Converts milliseconds to whole minutes, truncated: 14:00 to 14:45 is 2,700,000 ms, i.e.
        // 45. An end before the start gives a negative value, which saveData rejects.
        return (int) ((endTime.getTime() - startTime.getTime()) / 1000 / 60);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDate:
                Calendar cal = Calendar.getInstance();
                cal.setTime(selectedDate);

                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picked day becomes selectedDate at midnight; the start and end times
                        // stay unchanged.
                        selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
                        updateInterface();
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                break;

            case R.id.btnSave:
                saveData();
                break;

            case R.id.frmpraxis_edTime:
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

                Intent intent = new Intent(this, frmTimePicker.class);
                // The current range is passed as HH:mm text, and the answer comes back under
                // request code 3.
                intent.putExtra("Von", sdf.format(startTime));
                intent.putExtra("Bis", sdf.format(endTime));
                startActivityForResult(intent, 3);
                break;

            case R.id.btnClear:
                signatureView.clearField();
                break;
        }
    }

    private void LoadData() {
        String url = "cars_list.php";
        new HttpAsyncGet().setOnResultsListener(this).execute(url);
    }

    void saveData() {
        // Checks run in order: a positive duration, a selected car, a selected type and a drawn
        // signature. The first failing check shows its message and stops the save.
        if (getDuration() <= 0) // Make sure sth is shown
            Form.ShowMessage(this, getString(R.string.bitte_geben_sie_die_zeit_ein_));
        else if (spCars.getSelectedItemPosition() < 0)
            Form.ShowMessage(this, getString(R.string.bitte_w_hlen_sie_ein_fahrzeug_));
        else if (spType.getSelectedItemPosition() == AdapterView.INVALID_POSITION)
            Form.ShowMessage(this, getString(R.string.bitte_w_hlen_sie_eine_art_aus_));
        else if (!signatureView.isDrawn())
            Form.ShowMessage(this, getString(R.string.bitte_geben_sie_die_unterschrift_ein_));
        else {
            String selectedClass = spStdClass.getSelectedItem().toString();

            String selectedType = null;
            String[] types = getResources().getStringArray(R.array.lessonTypeValues);
            // The type value is looked up by spinner position in the values array that runs
            // parallel to the shown names.
            if (spType.getSelectedItemPosition() < types.length)
                selectedType = types[spType.getSelectedItemPosition()];
            String date = new SimpleDateFormat("dd-MM-yyyy").format(selectedDate);
            // edTime shows "14:00 - 14:45", which becomes "14-00_14-45", so a file name reads like
            // student_12_B_dd-MM-yyyy_14-00_14-45.png.
            String time = edTime.getText().toString().replace(" - ", "_").replace(':', '-');
            String filename = String.format("student_%s_%s_%s_%s.png", stdID, selectedClass, date, time);

            // Needed to save the last used car setting
            carID = carIDs[spCars.getSelectedItemPosition()];
            clsSettings.setLastCarID(carID);

            SimpleDateFormat tf = new SimpleDateFormat("HH:mm");

            // First we save the file
            try {
                // Stored in the app's private files under this name, which the upload task refers
                // to. A failed write is reported and nothing is queued.
                FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value 90 has no effect. compress reports a failed
                // write (e.g. a full storage) by returning false.
                boolean written = signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                if (!written)
                    throw new IOException("signature not written");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.die_daten_konnten_momentan_nicht, Toast.LENGTH_LONG).show();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.die_daten_konnten_momentan_nicht, Toast.LENGTH_LONG).show();
                return;
            }

            // Second we send the data
            String dataUrl = "post_praxis.php?student_id=" + stdID;
            // For a 45-minute lesson in car 7 this reads
            // datum=dd-MM-yyyy&klasse=B&art=…&file=<name>&zeit=45&von=14:00&bis=14:45&fahrzeug=7,
            // posted to dataUrl with the student id in its query.
            String data = "datum=" + date + "&klasse=" + selectedClass + "&art=" + selectedType + "&file=" + filename +
                    "&zeit=" + getDuration() + "&von=" + tf.format(startTime) + "&bis=" + tf.format(endTime) +
                    "&fahrzeug=" + carID;
            // Third we send the signature (this is done by the PostQueue class)
            String signatureUrl = "post_praxis_upload.php";

            PostQueue postQueue = PostQueue.getInstance();
            // The task label is praxis_s_s_s_ formatted with the student name and the start and
            // end times. The file struct names the upload URL, the saved file and its PNG type.
            postQueue.postAndSendTask(this, new PostQueue.PostTask(getString(R.string.praxis_s_s_s_, stdName, tf.format(startTime), tf.format(endTime)),
                    dataUrl, data, new PostQueue.PostTaskFileStruct(signatureUrl, filename, "image/png")), PostQueue.getStandartResultListener(this));
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                if (resultCode == RESULT_OK) {
                    try
                    {
                        // If a string fails to parse, the exception skips the rest: a bad From
                        // leaves both times unchanged, and a bad To changes only the start. The
                        // display is refreshed either way.
                        startTime = timeFormat.parse(data.getStringExtra("From"));
                        endTime = timeFormat.parse(data.getStringExtra("To"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    updateInterface();
                }
                break;
            default:
                break;
        }
    }

    public void processResult(String result) {
        // The results are pipe delimited entries of an ID followed by a semicolon and a name
        if (!result.contains("Error:")) {
            FileData.SaveFile("fahrzeug.txt", result, this);
            updateCarsSpinner();
        }
    }


    @Override
    public Context getContext() {
        return this;
    }


}
