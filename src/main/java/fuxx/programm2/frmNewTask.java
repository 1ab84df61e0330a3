/*
 * Creates a task entry with a date, a Von–Bis time range and a description. With the string extra
 * mode "1", it instead shows an existing entry read-only. The time range is edited in
 * frmTimePicker, started with request code 1, and its From/To result replaces Von and Bis in
 * onActivityResult. Saving posts the form data to fst_post.php through the PostQueue singleton.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import fuxx.library.Form;
import fuxx.library.PostQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

public class frmNewTask extends Activity implements View.OnClickListener {
    DatePicker dpDate;
    EditText edMessage;
    String Von;
    String Bis;
    TextView tvTime;
    int mode;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmnewtask);
        Button btnSend = (Button) findViewById(R.id.frmnewtask_btnSave);
        btnSend.setOnClickListener(this);
        tvTime = (TextView) findViewById(R.id.frmnewtask_edTime);
        tvTime.setOnClickListener(this);
        dpDate = (DatePicker) findViewById(R.id.frmnewtask_dpDate);
        edMessage = (EditText) findViewById(R.id.frmnewtask_edTask);
        Bundle extras = getIntent().getExtras();
        // mode is passed as a String extra, not an int; parseInt fails if it is missing or not
        // numeric.
        mode = Integer.parseInt(extras.getString("mode"));

        if (mode == 1) {
            Von = extras.getString("Von");
            Bis = extras.getString("Bis");

            String Message = extras.getString("Message");
            String date = extras.getString("Date");
            tvTime.setText(Von + " - " + Bis);
            // In the read-only view the save button is hidden and the description locked; the date
            // picker stays enabled, but nothing can be saved.
            btnSend.setVisibility(Button.INVISIBLE);
            edMessage.setText(Message);
            edMessage.setEnabled(false);

            // The date is expected as day.month.year separated by dots. DatePicker months start at
            // 0, so a month of 4 becomes index 3.
            String[] datevalues = date.replace('.', ';').split(";");
            int year = Integer.parseInt(datevalues[2].trim());
            int month = Integer.parseInt(datevalues[1]) - 1;
            int day = Integer.parseInt(datevalues[0]);

            if (datevalues.length >= 3) {
                dpDate.init(year, month, day, null);
            }
        } else {
            Calendar now = Calendar.getInstance();
            // A new task defaults to half past the current hour until the next full hour; at
            // 14:10, Von is "14:30" and Bis is "15:00".
            Von = now.get(Calendar.HOUR_OF_DAY) + ":30";
            Bis = (now.get(Calendar.HOUR_OF_DAY) + 1) + ":00";
            tvTime.setText(Von + " - " + Bis);
            btnSend.setVisibility(Button.VISIBLE);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Von = data.getStringExtra("From");
                    Bis = data.getStringExtra("To");
                    tvTime.setText(Von + " - " + Bis);
                }
                break;
            default:

                break;
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frmnewtask_edTime:
                Intent intent = new Intent(this, frmTimePicker.class);
                intent.putExtra("Von", Von);
                intent.putExtra("Bis", Bis);
                intent.putExtra("Zeit", "");
                startActivityForResult(intent, 1);
                break;
            case R.id.frmnewtask_btnSave:
                saveData();
                break;
        }
    }

    void saveData() {
        // Day and month are zero-padded and the month shifted back to 1-based, so datum reads like
        // 07-03-YYYY. Von and Bis are sent as the text held in those fields.
        String day = String.format("%02d", dpDate.getDayOfMonth());
        String month = String.format("%02d", dpDate.getMonth() + 1);

        String message = edMessage.getText().toString();
        String url = "fst_post.php";
        // encode so that '&', '=' or '%' in the text cannot break the form data
        String encodedMessage;
        try {
            encodedMessage = URLEncoder.encode(message, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            encodedMessage = message;
        }
        String data = "von=" + Von + "&bis=" + Bis + "&message=" + encodedMessage + "&datum=" + day + "-" + month + "-" + dpDate.getYear();
        // The data string is built first but queued only when the description is non-empty.
        if (message.equals(""))
            Form.ShowMessage(this, R.string.die_beschreibung_darf_nicht_leer_sein_);
        else {
            PostQueue postQueue = PostQueue.getInstance();
            // The task label is the sonst_t_tigkeit_s string formatted with the raw description;
            // the null means no file is attached.
            postQueue.postAndSendTask(this, new PostQueue.PostTask(getString(R.string.sonst_t_tigkeit_s, message), url, data, null), PostQueue.getStandartResultListener(this));
        }
    }
}
