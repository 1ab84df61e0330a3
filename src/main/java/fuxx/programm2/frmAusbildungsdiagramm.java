/*
 * Shows seven status lights for one student's training stages in the class chosen from a spinner,
 * and opens the detail diagram for a stage. The class list arrives as a comma-separated intent
 * extra. Each selection relabels seven buttons and queries the server, and processResult turns the
 * reply into green or red images. A button click maps the selected class letter and stage to a
 * layout name and two counts and starts frmDiagramm for a result. A RESULT_OK return reloads the
 * lights.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.regex.Pattern;

public class frmAusbildungsdiagramm extends Activity implements View.OnClickListener,ResultsListener {

	/**
	 * Student id from the launching intent; sent in every server query and passed on to
	 * frmDiagramm.
	 */
	int stdID;
	/**
	 * Comma-separated list of the student's classes, e.g. "B,AM"; each entry becomes one spinner
	 * item.
	 */
	String stdClass;
	String stdName;

	Spinner spStdClass;
	/**
	 * Order matters: entry i shows the light the server reports under number i+1, and the button
	 * for the same stage opens diagram type i+1.
	 */
	int[] imageListsIDs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.frmausbildungsdiagramm);
	    
	    // Initialize images IDs
	    imageListsIDs=new int[]{
	    		R.id.frmausbildungsdiagramm_imgGrundstufe,
	    		R.id.frmausbildungsdiagramm_imgAufbaustufe,
	    		R.id.frmausbildungsdiagramm_imgLeistungstufe,
	    		R.id.frmausbildungsdiagramm_imgGrundfahraufgaben,
	    		R.id.frmausbildungsdiagramm_imgBesonders,
	    		R.id.frmausbildungsdiagramm_imgReife,
	    		R.id.frmausbildungsdiagramm_imgSituative
	    };
	    
	    Bundle extras = getIntent().getExtras();
	    stdID=extras.getInt("stdID");
	    stdClass=extras.getString("stdClass");
	    stdName=extras.getString("stdName");
	    
	    spStdClass= (Spinner)this.findViewById(R.id.frmausbildungsdiagramm_spStudentClass);
	    // Splitting "B,AM" gives the items "B" and "AM"; spaces after commas would stay part of
	    // the items.
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,stdClass.split(","));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spStdClass.setAdapter(adapter);
		// Each selection change relabels the buttons and fetches the lights for the newly chosen
		// class.
		spStdClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				LoadData();
			}
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});
	    LoadData();
	}
	

	/**
	 * Relabels the buttons for the current class first, so the texts change at once, then queues
	 * the asynchronous query; the reply arrives later in processResult.
	 */
	private void LoadData()
	{
		String selectedClass=(String) spStdClass.getSelectedItem();
		
		loadButtonTexts(selectedClass);

		// For example, student 12 with class B gives a_d_first.php?student_id=12&klasse=B.
		String url="a_d_first.php?student_id="+stdID+"&klasse="+selectedClass;
	    HttpAsyncGet httpGet=new HttpAsyncGet();
	    httpGet.setOnResultsListener(this).execute(url);
	}
	
	/**
	 * Checks only the result code, so any child started here that returns RESULT_OK triggers a
	 * reload.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The lights are reloaded so changes made in frmDiagramm show up here.
		if(resultCode==RESULT_OK)
		{
			LoadData();
		}
    }
	
	/**
	 * The reply is a list of "number;flag" pairs joined by "|". For example, "1;1|2;0|3;1\n" turns
	 * light 1 green, light 2 red and light 3 green. Lights not named in the reply keep their
	 * current image.
	 */
	public void processResult(String results) {
	    // "|" is a regex alternation sign, so it is quoted to split on the literal character.
	    String[] resultParts=results.split(Pattern.quote("|"));
	    String[] parts;
	    for (String element : resultParts) {
	    	parts=element.split(";");
	    	// Skips fragments without a flag, such as an empty piece from a trailing or doubled
	    	// separator.
	    	if(parts.length<2)
	    		continue;
	    	// Light numbers are 1-based and must lie in 1..7 to index the seven image IDs; a
	    	// non-numeric number throws NumberFormatException.
	    	int index=Integer.parseInt(parts[0])-1;
	    	// Only the flag "1" counts as passed; any other value shows red. The reply ends with a
	    	// line break, which the last flag loses here.
	    	boolean isPassed=parts[1].trim().equals("1");
	    	ImageView image=(ImageView)findViewById(imageListsIDs[index]);
	    	image.setImageResource(isPassed ? R.drawable.green_light : R.drawable.red_light);
        }
	}
	
	/**
	 * Sets the click listener on all seven buttons on each call, then their labels from the first
	 * letter of the class. A and M share one set, and "AM" falls under A. B differs only in the
	 * last label, and C and D use their own stage names. For any other letter the labels stay
	 * unchanged.
	 */
	private void loadButtonTexts(String cls)
	{
		Button btnGrundstufe=(Button)findViewById(R.id.frmausbildungsdiagramm_btnGrundstufe);
		Button btnAufbaustufe=(Button)findViewById(R.id.frmausbildungsdiagramm_btnAufbaustufe);
		Button btnLeistungsstufe=(Button)findViewById(R.id.frmausbildungsdiagramm_btnLeistungstufe);
		Button btnGrundfahraufgaben=(Button)findViewById(R.id.frmausbildungsdiagramm_btnGrundfahraufgaben);
		Button btnBesondere=(Button)findViewById(R.id.frmausbildungsdiagramm_btnBesonders);
		Button btnReife=(Button)findViewById(R.id.frmausbildungsdiagramm_btnReife);
		Button btnSituative=(Button)findViewById(R.id.frmausbildungsdiagramm_btnSituative);
		
		btnGrundstufe.setOnClickListener(this);
		btnAufbaustufe.setOnClickListener(this);
		btnLeistungsstufe.setOnClickListener(this);
		btnGrundfahraufgaben.setOnClickListener(this);
		btnBesondere.setOnClickListener(this);
		btnReife.setOnClickListener(this);
		btnSituative.setOnClickListener(this);
		
		
		switch (cls.charAt(0)) {
		case 'A':
		case 'M':
			btnGrundstufe.setText(R.string.grundstufe);
			btnAufbaustufe.setText(R.string.aufbaustufe);
			btnLeistungsstufe.setText(R.string.leistungsstufe);
			btnGrundfahraufgaben.setText(R.string.grundfahraufgaben);
			btnBesondere.setText(R.string.besondere_ausbildungsf_);
			btnReife.setText(R.string.reife_u_teststufe);
			btnSituative.setText(R.string.checklist);
			break;
		case 'B':
			btnGrundstufe.setText(R.string.grundstufe);
			btnAufbaustufe.setText(R.string.aufbaustufe);
			btnLeistungsstufe.setText(R.string.leistungsstufe);
			btnGrundfahraufgaben.setText(R.string.grundfahraufgaben);
			btnBesondere.setText(R.string.besondere_ausbildungsf_);
			btnReife.setText(R.string.reife_u_teststufe);
			btnSituative.setText(R.string.situative_bausteine);
			break;
		case 'C':
		case 'D':
			btnGrundstufe.setText(R.string.vor_jeder_fahrt);
			btnAufbaustufe.setText(R.string.grundlagen);
			btnLeistungsstufe.setText(R.string.wichtige_fahraufgaben);
			btnGrundfahraufgaben.setText(R.string.grundfahraufgaben);
			btnBesondere.setText(R.string.schulungen);
			btnReife.setText(R.string.nach_jeder_fahrt);
			btnSituative.setText(R.string._berpr_fungen);
			break;
		}			
	}

	/**
	 * Maps "AM" to 'M' and otherwise takes the first character, e.g. "BE" gives 'B'; an empty
	 * string throws. A and M share every branch in the stage methods, so "AM" gets the same
	 * diagrams either way.
	 */
	Character getClassLetter(String cls)
	{
		if(cls.equals("AM")) cls="M";
		return cls.charAt(0);
	}
	
	/**
	 * Reads the spinner at click time so the diagram opens for the class shown now.
	 */
	public void onClick(View v) 
	{
		String selectedClass=(String) spStdClass.getSelectedItem();
		switch (v.getId()) {
		case R.id.frmausbildungsdiagramm_btnGrundstufe:
			Grundstufe(selectedClass);
			break;
		case R.id.frmausbildungsdiagramm_btnAufbaustufe:
			 Aufbaustufe(selectedClass);
			break;
		case R.id.frmausbildungsdiagramm_btnLeistungstufe:
			Leistungstufe(selectedClass);
			break;
		case R.id.frmausbildungsdiagramm_btnGrundfahraufgaben:
			 Grundfahraufgaben(selectedClass);
			break;
		case R.id.frmausbildungsdiagramm_btnBesonders:
			Besondere(selectedClass);
			break;
		case R.id.frmausbildungsdiagramm_btnReife:
			Reife(selectedClass);
			break;
		case R.id.frmausbildungsdiagramm_btnSituative:
			Situative(selectedClass);
			break;
		}
	}
	
	/**
	 * Passes only the selected class, not the full list, plus the layout name, the type and the
	 * two counts; the request code 0 is not checked on return.
	 */
	void openDiagram(int diagramType,String layout,int numofChk,int numofEd)
	{
		Intent intent = new Intent(this,frmDiagramm.class);
		intent.putExtra("stdID",stdID);
		intent.putExtra("stdClass",((String)spStdClass.getSelectedItem()));
		intent.putExtra("stdName",stdName);
		intent.putExtra("layout", layout);
		intent.putExtra("typ", diagramType);
		intent.putExtra("numofChk",numofChk);
		intent.putExtra("numofEd", numofEd);
		startActivityForResult(intent,0);
	}
	
	/**
	 * Each stage method builds the layout name from the stage name plus the class letter, with M
	 * sharing the "a" layout, and passes that class's counts. A letter outside A, M, B, C and D
	 * opens nothing. The type argument 1 to 7 follows the order of imageListsIDs.
	 */
	private void Grundstufe(String cls)
	{
		switch(getClassLetter(cls))
		{
		case 'A':
		case 'M':
			openDiagram(1,"frmgrundstufea",16,1);
			break;
		case 'B':
			openDiagram(1,"frmgrundstufeb",28,1);
			break;
		case 'C':
			openDiagram(1,"frmgrundstufec",3,0);
			break;
		case 'D':
			openDiagram(1,"frmgrundstufed",4,0);
			break;
		}
	}
	
	private void Aufbaustufe(String cls)
	{
		switch(getClassLetter(cls))
		{
		case 'A':
		case 'M':
			openDiagram(2,"frmaufbaustufea",30,0);
			break;
		case 'B':
			openDiagram(2,"frmaufbaustufeb",23,1);
			break;
		case 'C':
			openDiagram(2,"frmaufbaustufec",18,1);
			break;
		case 'D':
			openDiagram(2,"frmaufbaustufed",22,1);
			break;
		}
	}
	
	private void Leistungstufe(String cls)
	{
		switch(getClassLetter(cls))
		{
		case 'A':
		case 'M':
			openDiagram(3,"frmleistungsstufea",20,1);
			break;
		case 'B':
			openDiagram(3,"frmleistungsstufeb",39,0);
			break;
		case 'C':
			openDiagram(3,"frmleistungsstufec",20,1);
			break;
		case 'D':
			openDiagram(3,"frmleistungsstufed",22,1);
			break;
		}
	}
	
	private void Grundfahraufgaben(String cls)
	{
		switch(getClassLetter(cls))
		{
		case 'A':
		case 'M':
			// For A and M both counts are 0.
			openDiagram(4,"frmgrundfahraufgabena",0,0);
			break;
		case 'B':
			openDiagram(4,"frmgrundfahraufgabenb",13,0);
			break;
		case 'C':
			openDiagram(4,"frmgrundfahraufgabenc",22,0);
			break;
		case 'D':
			openDiagram(4,"frmgrundfahraufgabend",14,2);
			break;
		}
	}
	
	private void Besondere(String cls)
	{
		switch(getClassLetter(cls))
		{
		case 'A':
		case 'M':
			openDiagram(5,"frmbesonderea",29,0);
			break;
		case 'B':
			openDiagram(5,"frmbesondereb",61,2);
			break;
		case 'C':
			openDiagram(5,"frmbesonderec",45,3);
			break;
		case 'D':
			openDiagram(5,"frmbesondered",45,3);
			break;
		}
	}
	
	private void Reife(String cls)
	{
		switch(getClassLetter(cls))
		{
		case 'A':
		case 'M':
			openDiagram(6,"frmreifea",6,1);
			break;
		case 'B':
			openDiagram(6,"frmreifeb",9,0);
			break;
		case 'C':
			openDiagram(6,"frmreifec",2,0);
			break;
		case 'D':
			openDiagram(6,"frmreifed",2,0);
			break;
		}
	}
	
	private void Situative(String cls)
	{
		switch(getClassLetter(cls))
		{
		case 'A':
		case 'M':
			openDiagram(7,"frmsituativea",43,0);
			break;
		case 'B':
			openDiagram(7,"frmsituativeb",64,0);	
			break;
		case 'C':
			openDiagram(7,"frmsituativec",17,0);
			break;
		case 'D':
			openDiagram(7,"frmsituatived",21,0);
			break;
		}
	}




	/**
	 * Supplies this activity wherever a Context is asked of it as ResultsListener.
	 */
	public Context getContext() {
		return this;
	}
	
	
}
