/*
 * Lets the user pick one item in two steps and returns it to the caller as the activity result.
 * The first screen shows four group buttons. Clicking one stores the group title in category and
 * swaps the content for a generated scrolling list of that group's items, each a button with an
 * image. A back button restores the group screen. Picking an item adds its description, the group
 * title and its drawable resource name to the launching intent, sets RESULT_OK and finishes.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class frmCategoryChoice extends Activity implements View.OnClickListener {
	// used in "detail" view 
	private CategoryItem[] arrGeschwindigkeit;
	private CategoryItem[] arrVorfahrt;
	private CategoryItem[] arrVerkehrsverbot;
	private CategoryItem[] arrSonstiges;
	
	// used for returning value!
	protected String category;
	
	/**
	 * Pairs a drawable resource name, looked up by name at runtime, with the visible description;
	 * callers get the name, not the text, back as drawableName.
	 */
	private static class CategoryItem
	{
		private final String drawableName;
		public final String description;

		public CategoryItem(String drawableName, String description) {
			this.drawableName = drawableName;
			this.description = description;
		}
	}
	
	/**
	 * Needs a Context for getString, so it runs in onCreate rather than as field initializers, and
	 * it must run before any group button is clicked. The same image name can appear in two
	 * groups, as rs325 does.
	 */
	void initCategories() {
		arrGeschwindigkeit = new CategoryItem[] {
				new CategoryItem("rs274_53",		getString(R.string.zul_ssige_h_chstgeschwindigkeit)),
				new CategoryItem("rs274_1_50",		getString(R.string._30_zone)),
				new CategoryItem("rs275",			getString(R.string.mindestgeschwindigkeit)),
				new CategoryItem("rs380_54",		getString(R.string.autobahn_richtgeschwindigkeit)),
				new CategoryItem("rs325",			getString(R.string.verkehrsberuhigter_bereich)),
				new CategoryItem("rs_schulbus",		getString(R.string.schulbus))
			};
		arrVorfahrt = new CategoryItem[] {
				new CategoryItem("rs102",			getString(R.string.rechts_vor_links)),
				new CategoryItem("rs205",			getString(R.string.vorfahrt_gew_hren)),
				new CategoryItem("rs206",			getString(R.string.halt_vorfahrt_gew_hren_)),
				new CategoryItem("rs325",			getString(R.string.verkehrsberuhigter_bereich)),
				new CategoryItem("rs131",			getString(R.string.ampel)),
				new CategoryItem("rs208",			getString(R.string.gegenverkehr)),
				new CategoryItem("rs531_10",		getString(R.string.fahrstreifenwechsel_einordnen_)),
				new CategoryItem("rs306",			getString(R.string.vorfahrt))
			};
		arrVerkehrsverbot = new CategoryItem[] {
				new CategoryItem("rs209_31",		getString(R.string.vorgeschriebene_fahrtrichtung)),
				new CategoryItem("rs250",			getString(R.string.verbot_f_r_fahrzeuge)),
				new CategoryItem("rs267",			getString(R.string.verbot_der_einfahrt)),
				new CategoryItem("rs245",			getString(R.string.sonderwege)),
				new CategoryItem("rs265",			getString(R.string.h_he)),
				new CategoryItem("rs264",			getString(R.string.breite)),
				new CategoryItem("rs262",			getString(R.string.tats_chliches_gewicht)),
				new CategoryItem("rs357",			getString(R.string.sackgasse))
			};
		arrSonstiges = new CategoryItem[] {
				new CategoryItem("rs276",			getString(R.string._berholverbot)),
				new CategoryItem("rs1031",			getString(R.string.umweltschutz)),
				new CategoryItem("rs133_10",		getString(R.string.fusg_nger_kinder_ltere)),
				new CategoryItem("rs124",			getString(R.string.abstand_bremsbereitschaft)),
				new CategoryItem("rs440",			getString(R.string.orientierung)),
				new CategoryItem("rs359",			getString(R.string.abfahrtkontrolle)),
				new CategoryItem("rs101",			getString(R.string.gef_hrdung_blinker)),
				new CategoryItem("rs220_20",		getString(R.string.einordnen_fahrtrichtung)),
				new CategoryItem("rs1006_36",		getString(R.string.verkehrsbeobachtung)),
				new CategoryItem("rs_eye",			getString(R.string.spiegel_spiegel_schulterblick))
			};
	}
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		initCategories();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setupCategoryView();
	}
	
	/**
	 * Also the back button's target, and clearing category marks that no group is chosen.
	 * Listeners are set again because setContentView inflates fresh buttons.
	 */
	void setupCategoryView()
	{
		category=null;
		setContentView(R.layout.category_choice);
		this.findViewById(R.id.btnCategoryGeschwindigkeit).setOnClickListener(this);
		this.findViewById(R.id.btnCategorySonstiges).setOnClickListener(this);
		this.findViewById(R.id.btnCategoryVorfahrt).setOnClickListener(this);
		this.findViewById(R.id.btnCategoryVerkehrsverbot).setOnClickListener(this);
	}

	public void onClick(View v) {
		CategoryItem[] categories = null;
		// Sets both the item array and the group title that the item click later returns as
		// "title".
		switch (v.getId()) {
		case R.id.btnCategoryVorfahrt:
			categories = arrVorfahrt;
			category = getString(R.string.vorfahrt);
			break;
		case R.id.btnCategoryVerkehrsverbot:
			categories = arrVerkehrsverbot;
			category = getString(R.string.verkehrsverbot);
			break;
		case R.id.btnCategorySonstiges:
			categories = arrSonstiges;
			category = getString(R.string.sonstiges);
			break;
		case R.id.btnCategoryGeschwindigkeit:
			categories = arrGeschwindigkeit;
			category = getString(R.string.geschwindigkeit);
			break;
		}
		// Replaces the group screen with the list; the group buttons come back only through the
		// back button.
		setContentView(getCategoryView(categories));
	}
	
	private View getCategoryView(CategoryItem[] source)
	{
		ScrollView outerScrollView = new ScrollView(this);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		Button back = new Button(this);
		back.setText(R.string._kategorieauswahl);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { setupCategoryView(); }
		});
		ll.addView(back);
		Button tmp;
		for (CategoryItem s : source) {
			tmp = new Button(this);
			tmp.setText(s.description);
			// getIdentifier finds the image by name in this package; an unknown name yields 0,
			// which sets no left image.
			tmp.setCompoundDrawablesWithIntrinsicBounds(getResources().getIdentifier(s.drawableName, "drawable", getPackageName()), 0, 0, 0);
			tmp.setOnClickListener(btnCategory_onClick);
			tmp.setTag(s.drawableName); // return this data, not the user-visible description
			ll.addView(tmp);
		}
		outerScrollView.addView(ll);
		return outerScrollView;
	}

	final View.OnClickListener btnCategory_onClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Reuses the launching intent as the result, so extras the caller sent come back along
			// with the three added here.
			Intent i = getIntent();
			i.putExtra("description", ((Button) v).getText().toString());
			i.putExtra("title", frmCategoryChoice.this.category);
			i.putExtra("drawableName", (String) v.getTag()); // resource name
			setResult(RESULT_OK, i);
			finish();
		}
	};
}
