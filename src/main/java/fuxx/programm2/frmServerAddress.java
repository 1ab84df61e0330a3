package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fuxx.library.DeviceInfo;
import fuxx.library.Form;
import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

public class frmServerAddress extends Activity implements View.OnClickListener, ResultsListener {

    EditText edServer;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmserveraddress);

        findViewById(R.id.frmserveraddress_btnSave).setOnClickListener(this);

        TextView tvPin = (TextView)findViewById(R.id.frmserveraddress_tvPIN);

        tvPin.setText(DeviceInfo.getSerialNumber());

        edServer = (EditText)findViewById(R.id.frmserveraddress_edServerAddress);

        edServer.setText(clsSettings.getServerAddress());
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.frmserveraddress_btnSave:

                String url = edServer.getText().toString().trim();

                // Rejected input returns before any request, so the stored address is left
                // unchanged.
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                {
                    Form.ShowMessage(this, getString(R.string.die_adresse_muss_mit_http_oder_https_anfangen));
                    return;
                }

                if(!url.endsWith("/"))
                    edServer.setText(url + "/");

                LoadData();

                break;

            default: break;
        }

    }

    private void LoadData()
    {

        String url = edServer.getText().toString().trim() + "fmobile/check_pda.php";

        new HttpAsyncGet()
                .setOnResultsListener(this)
                .execute(url);
    }

    @Override
    public void processResult(String result)
    {
        // The reply is trimmed before it is compared, so surrounding whitespace or line breaks do
        // not hide a "1" or "0".
        if(result.trim().equals("1"))
        {
            // Stores the field text, which by now includes the appended trailing slash.
            clsSettings.setServerAddress(edServer.getText().toString().trim());
            setResult(RESULT_OK);
            finish();
        }
        else if(result.trim().equals("0"))
            Form.ShowMessage(this, getString(R.string.dieses_pda_ist_nicht_aktiviert_bitte_aktivieren_sie_das_ger_t_in_der_website_ihrer_fahrschule_));
        else
            Form.ShowMessage(this, getString(R.string.kann_sich_mit_dem_angegebenen_server_nicht_verbinden_bitte_pr_fen_sie_die_adresse_oder_die_internetverbindung_));
    }

    @Override
    public Context getContext() {
        return this;
    }

}
