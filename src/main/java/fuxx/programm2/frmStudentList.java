/*
 * Shows a filterable list of students fetched from the server, falling back to a locally saved
 * copy when the reply reports an error. LoadStudent sends an asynchronous GET whose query depends
 * on the my-students checkbox, and processResult either saves the reply to the matching file or
 * reads that file back, then sets the online indicator and mode. GenerateListStudent turns the
 * '|'-separated records into Student rows for the list. A tap either hands the student back to the
 * calling activity or opens the next screen, which depends on whether the last load was online.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fuxx.library.FileData;
import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class frmStudentList extends Activity implements ResultsListener {
	/**
	 * Intent extra key; when the caller sets it to true, a tapped student is returned as this
	 * activity's result instead of opening another screen.
	 */
	public static final String RETURN_TO_CALLER = "returnToCaller";
	ListView lvStudents;
	CheckBox chkMyStudent;
	TextView tvOnline;
	EditText etFilter;
	/**
	 * 1 after a successful online load, 0 after an offline fallback; loadStudent uses it to pick
	 * the follow-up activity.
	 */
	int mode = 1;
	private boolean returnToCaller;

	private final TextWatcher textBoxOnKeyListener = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Emptying the box removes the filter so that every student shows again; otherwise the
			// ListView filters through its adapter, which matches against Student.toString, that
			// is, the name.
			if (etFilter.getText().toString().length() == 0) {
				lvStudents.clearTextFilter();
			} else {
				lvStudents.setTextFilterEnabled(true);
				lvStudents.setFilterText(etFilter.getText().toString());
			}
		}
	};

	/**
	 * One list row; toString returns only the name, so the ArrayAdapter shows and filters by name
	 * while id and klasse ride along for the follow-up intent.
	 */
	private class Student {
		public int id;
		public String name;
		public String klasse;

		public Student(int _id, String _name, String _klasse) {
			this.id = _id;
			this.name = _name;
			this.klasse = _klasse;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.studentlist);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extras bundle or a missing key leaves returnToCaller false, so the default
			// path is opening the next screen.
			if (extras.getBoolean(RETURN_TO_CALLER)) {
				this.returnToCaller = true;
			}
		}
		// ----------Load Textboxes--------------
		lvStudents = (ListView) findViewById(R.id.studentlist_lvStudents);
		lvStudents.setOnItemClickListener(listViewOnItemClickListener);

		chkMyStudent = (CheckBox) findViewById(R.id.studentslist_chkMyStudents);
		chkMyStudent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoadStudent();
			}
		});

		etFilter = (EditText) findViewById(R.id.etSearch);
		etFilter.addTextChangedListener(textBoxOnKeyListener);
		tvOnline = (TextView) findViewById(R.id.studentlist_tvOnline);

		// The first load runs only after chkMyStudent is found, because LoadStudent reads the
		// checkbox to choose the request.
		this.LoadStudent();
	}
	
	private final AdapterView.OnItemClickListener listViewOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// getItemAtPosition returns the Student object stored in the ArrayAdapter, so the cast
			// matches what GenerateListStudent put there.
			loadStudent((Student)lvStudents.getItemAtPosition(position));
		}
	};

	/**
	 * Runs at startup and on every checkbox click; the "me=1" query asks for the user's own
	 * students, and the reply arrives later in processResult.
	 */
	private void LoadStudent() {
		String requestStr = (chkMyStudent.isChecked()) ? "student_list.php?me=1"
				: "student_list.php";
		HttpAsyncGet asyncGet = new HttpAsyncGet();
		asyncGet.setOnResultsListener(this).execute(requestStr);
	}

	/**
	 * Reads the same file name SaveStudentOffline writes for the current checkbox state; if no
	 * file exists yet it returns an empty string, which GenerateListStudent turns into an empty
	 * list.
	 */
	private String LoadStudentOffline() {
		String filename = (chkMyStudent.isChecked()) ? "my_students.txt"
				: "all_students.txt";
		if (!FileData.CheckFileExsits(filename, this)) {
			return "";
		}
		return FileData.OpenFile(filename, this);
	}

	@Override
	public void processResult(String result) {
		String students = result;
		// Any reply containing "Error:" counts as a failed request, and the list comes from the
		// last saved copy for the current checkbox state.
		if(result.contains("Error:")){
			// Task NICHT erfolgreich -> offline
			students = this.LoadStudentOffline();
			tvOnline.setText(R.string.offline);
			tvOnline.setTextColor(Color.RED);
			mode = 0;
		}else{
			// Each successful reply replaces the offline copy, so the fallback shows the most
			// recent online list of the same kind (all or mine).
			SaveStudentOffline(result);
			tvOnline.setText(R.string.online);
			tvOnline.setTextColor(Color.GREEN);
			mode = 1;
		}
		// splits by '|' to seperate students
		GenerateListStudent(students);
	}

	private void SaveStudentOffline(String students) {
		String filename = (chkMyStudent.isChecked()) ? "my_students.txt"
				: "all_students.txt";
		FileData.InitFile(this, filename);
		FileData.SaveFile(filename, students, this);
	}

	private void GenerateListStudent(String students) {
		// Pattern.quote is needed because a bare "|" is regex alternation and would split between
		// every character.
		String[] list = students.split(Pattern.quote("|"));
		ArrayList<Student> studentsList = new ArrayList<Student>();
		String[] temp;
		for (String s : list) {
			temp = s.split(";");
			// Each record reads name;id;class, and records with fewer than three fields or an
			// empty name are skipped; the class field has its last character cut off, e.g. "10a;"
			// split into "Max", "7", "10a?" yields class "10a".
			if (temp.length >= 3 && !temp[0].equals(""))
				studentsList.add(new Student(Integer.parseInt(temp[1]), temp[0],
						temp[2].substring(0, temp[2].length() - 1)));
		}
		// fill with ArrayData
		lvStudents.setAdapter(new ArrayAdapter<Student>(
				this.getApplicationContext(),
				android.R.layout.simple_list_item_1, studentsList));
	}

	private void loadStudent(Student student) {
		Intent myIntent = new Intent();
		// Zum Schülermenu wechseln
		myIntent.putExtra("stdID", student.id); // int - id
		myIntent.putExtra("stdName", student.name);
		myIntent.putExtra("stdClass", student.klasse);
		// In return mode the three extras become the activity result, and finish hands them back
		// to the caller.
		if (this.returnToCaller) {
			setResult(RESULT_OK, myIntent);
			finish();
		} else {
			// When online the student menu opens; when offline the frmPraxis screen opens
			// directly, and mode is passed along so it knows it is offline.
			if (mode == 1)
				myIntent.setClass(this, frmStudentMain.class);
			else {
				myIntent.setClass(this, frmPraxis.class);
				myIntent.putExtra("mode", mode);
			}
			startActivity(myIntent);
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

}
