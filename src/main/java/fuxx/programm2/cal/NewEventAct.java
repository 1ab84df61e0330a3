/*
 * Fills a form for a calendar entry and posts it to the server, either creating a new event or
 * confirming a proposed one, as the "mode" extra selects. onCreate reads the intent extras into
 * startTime, endTime and the other fields, then sets up the spinners. The event-type spinner
 * switches the form between a lesson at position 0 and a private event. The pickers and the
 * student list write to the shared fields. The save button checks them, builds the start and end
 * strings and queues a form-encoded POST. Car choices come first from a local file and are then
 * refreshed from the server in the background.
 */
package fuxx.programm2.cal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import fuxx.library.FileData;
import fuxx.library.HttpAsyncGet;
import fuxx.library.PostQueue;
import fuxx.library.ResultsListener;
import fuxx.programm2.R;
import fuxx.programm2.clsSettings;
import fuxx.programm2.frmStudentList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class NewEventAct extends Activity implements View.OnClickListener {

    /**
     * Current start and end; every picker writes these, and updateTimeLabels shows them.
     */
    Date startTime, endTime;
    private TextView tvEndTime, tvStartTime, tvDate, tvStudent;
    private Spinner spEventType, spCars, spLessonType;
    int selectedStudentID;
    private EditText etMeetingPlace, etDescription;
    private Button btnMeetingPlace;
    /**
     * Car IDs in the same order as the car spinner's entries, rebuilt by updateCarsSpinner.
     */
    int[] carIDs;
    Mode mode;
    /**
     * Values as received in confirmation mode, compared on save to set the confirmed and changed
     * flags.
     */
    private Date oldStartTime, oldEndTime;
    private String oldMeetingPlace;
    /**
     * Car to preselect and to send; 0 means none yet, and updateCarsSpinner swaps it for the last
     * car used.
     */
    private int carID;
    String eventID;
    /**
     * When set, a new event is posted for this teacher through a query parameter.
     */
    Integer teacherID;

    public enum Mode {
        NORMAL_MODE, CONFIRMATION_MODE
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_new_event);

        // Get Views
        findViewById(R.id.btnSave).setOnClickListener(this);
        tvStartTime = (TextView) findViewById(R.id.tvStartTime);
        tvEndTime = (TextView) findViewById(R.id.tvEndTime);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvStudent = (TextView) findViewById(R.id.tvStudent);
        etDescription = (EditText) findViewById(R.id.etDescription);
        spEventType = (Spinner) findViewById(R.id.spEventType);
        spCars = (Spinner) findViewById(R.id.spCars);
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        tvDate.setOnClickListener(this);
        tvStudent.setOnClickListener(this);
        etMeetingPlace = (EditText) findViewById(R.id.etMeetingPlace);
        btnMeetingPlace = (Button) findViewById(R.id.btnMeetingPlace);
        spLessonType = (Spinner) findViewById(R.id.spLessonType);

        // Initialize with Dummy Values
        this.mode = Mode.NORMAL_MODE;
        String defaultMeetingPlace = this.getResources().getStringArray(R.array.meeting_places)[0];

        // Process Intent
        Bundle bundle = getIntent().getExtras();
        // If the "mode" extra is absent, the form creates a new event.
        this.mode = (Mode) bundle.get("mode");
        if(this.mode == null)
            this.mode = Mode.NORMAL_MODE;
        if(this.mode == Mode.CONFIRMATION_MODE) {
            // Confirmation mode reads studentID, eventID, meetingPlace, startTime, endTime and
            // studentName, with carID optional; startTime and endTime must be present because they
            // are copied at once.
            selectedStudentID = bundle.getInt("studentID");
            eventID = bundle.getString("eventID");
            final String meetingPlace = bundle.getString("meetingPlace");
            this.startTime = (Date) bundle.get("startTime");
            this.endTime = (Date) bundle.get("endTime");
            this.carID = bundle.getInt("carID", 0);
            // prepare for later detecting changes:
            this.oldStartTime = new Date(startTime.getTime());
            this.oldEndTime = new Date(endTime.getTime());
            this.oldMeetingPlace = meetingPlace;
            // disable non-editable stuff:
            etMeetingPlace.setText(meetingPlace);
            tvStudent.setText(bundle.getString("studentName"));
            tvStudent.setEnabled(false);
            spEventType.setEnabled(false);
        } else {
            this.carID = 0; // will be overwritten in updateCarsSpinner();
            final Calendar now = Calendar.getInstance();
            // Only the day of "initialDate" is kept; its hour and minute are replaced by the
            // current time.
            startTime = (Date)bundle.get("initialDate");
            this.teacherID = (Integer)bundle.get("teacherID");
            Calendar cal = Calendar.getInstance();
            cal.setTime(this.startTime);
            cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
            this.startTime = cal.getTime();
            // The block length is in minutes: with 45 and a start of 14:10, the end becomes 14:55.
            this.endTime = new Date(this.startTime.getTime() + clsSettings.getBlockLength() * 60000L);
        }

        // Initialize Time Labels
        updateTimeLabels();

        // Set Event Type Spinner
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.event_types));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spEventType.setAdapter(adapter);
        // Each new selection reapplies the lesson or private layout.
        spEventType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                updateEventType();
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Context Menu Popup for Meeting Place
        registerForContextMenu(btnMeetingPlace);
        // The menu items are the meeting_places strings; choosing one fills etMeetingPlace through
        // onContextItemSelected.
        btnMeetingPlace.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.abholort);
                String[] options = getResources().getStringArray(R.array.meeting_places);
                for(String option : options) menu.add(option);
            }
        });
        // A plain click opens the same menu that a long press would.
        btnMeetingPlace.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openContextMenu(btnMeetingPlace);
            }
        });

        // Set Lesson Type Spinner
        final ArrayAdapter<String> lessonTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.lessonTypeNames));
        lessonTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Positions here index lessonTypeValues on save, so the two arrays must line up.
        spLessonType.setAdapter(lessonTypeAdapter);

        // Update View to Select eventType
        updateEventType();

        // Update cars info wrt their file data
        FileData.InitCarsFile(this);
        updateCarsSpinner();
        // Download cars info again in background
        String source = "cars_list.php";
        // Refreshes the car file in the background; the spinner is first filled from the stored
        // copy so the form works offline.
        new HttpAsyncGet().setOnResultsListener(new ResultsListener() {
            @Override
            public Context getContext() {
                return NewEventAct.this;
            }
            @Override
            public void processResult(String result) {
                final String fahrzeugfile = "fahrzeug.txt";
                // A response containing "Error:" counts as failure, and the old file and spinner
                // are kept.
                if (!result.contains("Error:")) {
                    FileData.SaveFile(fahrzeugfile, result, NewEventAct.this);
                    updateCarsSpinner();
                }
            }
        }).execute(source);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only btnMeetingPlace registers a context menu here, so every item title is a meeting
        // place.
        etMeetingPlace.setText(item.getTitle());
        return super.onContextItemSelected(item);
    }

    private void updateEventType() {
        // Show or Hide Widgets, according to event type i.e. normal or private
        // event
        boolean isPrivate = spEventType.getSelectedItemPosition() != 0;
        // Holds a visibility constant, not a boolean: lesson widgets are hidden for private
        // events.
        int isLesson = isPrivate ? View.GONE : View.VISIBLE;
        findViewById(R.id.lblStudent).setVisibility(isLesson);
        findViewById(R.id.tvStudent).setVisibility(isLesson);
        findViewById(R.id.lblLessonType).setVisibility(isLesson);
        findViewById(R.id.btnMeetingPlace).setVisibility(isLesson);
        findViewById(R.id.etMeetingPlace).setVisibility(isLesson);
        findViewById(R.id.spLessonType).setVisibility(isLesson);
        findViewById(R.id.spCars).setVisibility(isLesson);
        findViewById(R.id.lblCars).setVisibility(isLesson);
        findViewById(R.id.etDescription).setVisibility(isPrivate ? View.VISIBLE : View.GONE);
    }

    void updateTimeLabels() {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        tvStartTime.setText(df.format(startTime));
        tvEndTime.setText(df.format(endTime));
        // The formatter is reused for the date label; the German locale gives German weekday and
        // month names.
        df.applyPattern("EEE dd. MMM yyy");
        tvDate.setText(df.format(startTime));
    }

    public void onClick(View v) {
        // Copies of the current times seed the dialogs, and the callbacks change only these copies
        // before writing the fields back.
        final Calendar startCal = Calendar.getInstance();
        final Calendar endCal = Calendar.getInstance();
        startCal.setTime(startTime);
        endCal.setTime(endTime);
        switch (v.getId()) {
        case R.id.tvDate:
            new DatePickerDialog(NewEventAct.this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                int monthOfYear, int dayOfMonth) {
                            // Only the day moves; endTime keeps its old day, but save takes the
                            // date for both ends from startTime.
                            startTime = new GregorianCalendar(year, monthOfYear,
                                    dayOfMonth, startCal.get(Calendar.HOUR_OF_DAY),
                                    startCal.get(Calendar.MINUTE)).getTime();
                            updateTimeLabels();
                        }
                    }, startCal.get(Calendar.YEAR),
                    startCal.get(Calendar.MONTH),
                    startCal.get(Calendar.DAY_OF_MONTH)).show();
            break;
        case R.id.tvStartTime:
            new TimePickerDialog(NewEventAct.this,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                int minute) {
                            final int defaultLength = clsSettings.getBlockLength();
                            startCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            startCal.set(Calendar.MINUTE, minute);
                            startTime = startCal.getTime();
                            // Changing the start resets the end to one block length later and
                            // discards a custom end.
                            endTime = new Date(startTime.getTime() + defaultLength * 60000L);
                            updateTimeLabels();
                        }
                    }, startCal.get(Calendar.HOUR_OF_DAY),
                    startCal.get(Calendar.MINUTE), true).show();
            break;
        case R.id.tvEndTime:
            new TimePickerDialog(NewEventAct.this,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay,
                                int minute) {
                            // Only the end's hour and minute change; its day is ignored on save.
                            endCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            endCal.set(Calendar.MINUTE, minute);
                            endTime = endCal.getTime();
                            updateTimeLabels();
                        }
                    }, endCal.get(Calendar.HOUR_OF_DAY),
                    endCal.get(Calendar.MINUTE), true).show();
            break;
        case R.id.tvStudent:
            Intent i = new Intent(this, frmStudentList.class);
            i.putExtra(frmStudentList.RETURN_TO_CALLER, true); // calling Activity awaits a result
            startActivityForResult(i, 0);
            break;
        case R.id.btnSave:
            final int eventType = spEventType.getSelectedItemPosition();
            String meetingPlace = etMeetingPlace.getText().toString();
            // The checks run in order: student, meeting place, then car. Each one applies only to
            // lessons, and the first failure shows a dialog and stops the save.
            if (selectedStudentID==0 && eventType==0) {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.bitte_w_hlen_sie_einen_student_aus_)
                    .setPositiveButton(android.R.string.ok, null).create().show();
                break;
            } else if (TextUtils.isEmpty(meetingPlace) && eventType==0) {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.bitte_w_hlen_sie_einen_treffpunkt_aus_)
                    .setPositiveButton(android.R.string.ok, null).create().show();
                break;
            } else if (spCars.getSelectedItemPosition() < 0 && eventType==0) {
                // A negative position means the car spinner has nothing selected, for example when
                // no valid car entries were read.
                new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.bitte_w_hlen_sie_ein_fahrzeug_)
                    .setPositiveButton(android.R.string.ok, null).create().show();
                break;
            }
            // Both strings use startTime's day, and the seconds are always 00, so 14:10 to 14:55
            // becomes "yyyy-MM-dd 14:10:00" and "yyyy-MM-dd 14:55:00".
            final String date = new SimpleDateFormat("yyyy-MM-dd ").format(startTime);
            final SimpleDateFormat dfHours = new SimpleDateFormat("HH:mm:00");
            final String start = date + dfHours.format(startTime);
            final String end = date + dfHours.format(endTime);
            final String title = etDescription.getText().toString();
            // The selected lesson name's position picks the value sent to the server.
            String lessonType = this.getResources().getStringArray(R.array.lessonTypeValues)[spLessonType.getSelectedItemPosition()];
            // A private event may be saved without a car in the list; then carID is kept.
            if(spCars.getSelectedItemPosition() >= 0) this.carID = carIDs[spCars.getSelectedItemPosition()];
            // The car is saved before a private event sets carID to 0, so the next form preselects
            // it.
            clsSettings.setLastCarID(this.carID);
            
            // eventType=1 means private event:
            if(eventType == 1) lessonType = meetingPlace = "";
            if(eventType == 1) this.carID = 0;
            // encode so that '&', '=' or '%' in the typed text cannot break the form data
            String encodedPlace, encodedTitle;
            try {
                // UTF-8 is supported on every Java platform, so the unencoded fallback is not
                // expected to run.
                encodedPlace = URLEncoder.encode(meetingPlace, "UTF-8");
                encodedTitle = URLEncoder.encode(title, "UTF-8");
            } catch(UnsupportedEncodingException ex) {
                encodedPlace = meetingPlace;
                encodedTitle = title;
            }
            String params;
            String url;
            if(this.mode == Mode.CONFIRMATION_MODE) {
                // Only the times and meeting place count as changes. Unchanged values send
                // confirmed=1&changed=0, and a moved start sends confirmed=0&changed=1.
                final boolean hasNotChanged = oldStartTime.equals(startTime)
                     && oldEndTime.equals(endTime) && oldMeetingPlace.equals(meetingPlace);
                url = "kalender_termin_confirm.php";
                params = String.format("termin_id=%s&fs_typ=%s&fahrzeug_id=%s&confirmed=%d&start=%s&end=%s&standort=%s&changed=%d",
                    eventID, lessonType, carID, hasNotChanged?1:0, start, end, encodedPlace, hasNotChanged?0:1);
            } else {
                url = "kalender_termin_post.php";
                // The teacher goes into the query string, while all other values go in the POST
                // body.
                if(this.teacherID != null) url += "?fahrlehrer_id="+teacherID;
                params = String.format("start=%s&end=%s&sid=%d&title=%s&typ=%d&allDay=0&fahrzeug_id=%s&standort=%s&fs_typ=%s",
                    start, end, selectedStudentID, encodedTitle, eventType, carID, encodedPlace, lessonType);
            }
            // The task carries a label, the script name and the body; its result goes to
            // PostQueue's standard listener.
            PostQueue.getInstance().postAndSendTask(this,
                    new PostQueue.PostTask(getString(R.string.kalendar_neuer_termin), url, params, null),
                        PostQueue.getStandartResultListener(this));
            break;
        }
    }

    void updateCarsSpinner() {
        // Read cars from the local file
        String fzFile = FileData.OpenFile("fahrzeug.txt", this);
        // A car from confirmation extras or an earlier run wins over the last-used setting.
        if(this.carID == 0) this.carID = clsSettings.getLastCarID();
        String carName = "";
        // Entries are separated by '|' and hold "id;name", so "3;Blue|5;Red" yields carIDs [3, 5]
        // and names [Blue, Red].
        final String[] fahrzeugeData = fzFile.split(Pattern.quote("|"));
        final ArrayList<String> names = new ArrayList<String>();
        carIDs = new int[fahrzeugeData.length];
        for(int i=0; i<fahrzeugeData.length; i++)
            try {
                // An entry whose ID is not an integer is skipped before its name is added, keeping
                // carIDs aligned with names; unused slots at the end of carIDs stay 0.
                final String[] d = fahrzeugeData[i].split(";");
                carIDs[names.size()] = Integer.parseInt(d[0]); // car ID [int], at its name's position
                names.add(d.length>1 ? d[1] : d[0]); // car name, or the ID if no name is given
                // Remembers the name of the car to preselect, because the spinner is selected by
                // name below.
                if(carIDs[names.size() - 1] == carID) carName = names.get(names.size() - 1);
            } catch(Exception ex) { }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCars.setAdapter(adapter);
        // Selection goes by name, so if two cars share a name, the first one is chosen.
        spCars.setSelection(adapter.getPosition(carName), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes only from the student list; a cancelled pick keeps the previous
        // student.
        if (requestCode==0 && resultCode==Activity.RESULT_OK) {
            // A missing "stdID" gives 0, which save treats as no student chosen.
            selectedStudentID = data.getIntExtra("stdID", 0);
            String studentName = data.getStringExtra("stdName");
            tvStudent.setText(studentName);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
