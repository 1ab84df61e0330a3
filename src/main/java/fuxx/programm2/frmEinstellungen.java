/*
 * Settings screen with three buttons and a spinner for the block length. The activity itself
 * handles the clicks, choosing by view id: it shows the device serial number, opens
 * frmServerAddress, or opens the app's store page. The spinner offers 30, 45, 60 and 90, and each
 * selection is written straight to clsSettings.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import fuxx.library.DeviceInfo;
import fuxx.library.Form;

public class frmEinstellungen extends Activity implements OnClickListener, OnItemSelectedListener {
	private Spinner spBlockLength;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frmeinstellungen);

		findViewById(R.id.frmeinstellungen_btnSerialNumber).setOnClickListener(this);
		findViewById(R.id.frmeinstellungen_btnServerAddress).setOnClickListener(this);
		findViewById(R.id.frmeinstellungen_btnUpdate).setOnClickListener(this);

		spBlockLength = (Spinner) findViewById(R.id.frmeinstellungen_spBlockLength);
		// Boxed Integer values let getPosition find the stored length by equals.
		ArrayAdapter<Integer> lessonAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, new Integer[] { 30, 45, 60, 90 });
		lessonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spBlockLength.setAdapter(lessonAdapter);
		// Preselects the entry equal to the stored block length.
		spBlockLength.setSelection(lessonAdapter.getPosition(clsSettings.getBlockLength()));
		// The listener is set after the preselection; Spinner also reports the initial selection
		// once laid out, which writes the same value back.
		spBlockLength.setOnItemSelectedListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.frmeinstellungen_btnSerialNumber:
			Form.ShowMessage(this, DeviceInfo.getSerialNumber());
			break;
		case R.id.frmeinstellungen_btnServerAddress:
			startActivity(new Intent(this, frmServerAddress.class));
			break;
		case R.id.frmeinstellungen_btnUpdate:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the store listing through the market: scheme. Without an app handling it,
			// startActivity throws ActivityNotFoundException, and the user sees a toast.
			intent.setData(Uri.parse("market://details?id=fuxx.programm2"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.ihr_ger_t_unterst_tzt_diese_funktion_nicht, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The adapter holds Integers, so the selected item is the block length itself.
		Integer newVal = (Integer) ((ArrayAdapter<?>) parent.getAdapter()).getItem(position);
		clsSettings.setBlockLength(newVal);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
