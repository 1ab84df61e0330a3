/*
 * Composes a mail to one recipient chosen in two spinners: spWorkType picks between the
 * mitarbeiter and fahrlehrer lists, and spWorker shows the chosen list. For a new mail, the lists
 * come from mail_f_m.php through processResult. The raw response is kept in state, so a recreated
 * activity rebuilds the lists from the saved bundle without fetching again. For a reply (extras
 * mode 1), the original sender is the only entry and both spinners are locked. Sending URL-encodes
 * the text and hands a post task to the PostQueue singleton.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import fuxx.library.Form;
import fuxx.library.HttpAsyncGet;
import fuxx.library.PostQueue;
import fuxx.library.ResultsListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class frmNewMail extends Activity implements View.OnClickListener, ResultsListener {
    /**
     * Both lists back the spWorker adapter directly, so a spinner position is an index into the
     * list of the selected type.
     */
    ArrayList<Worker> mitarbeiter = new ArrayList<Worker>();
    ArrayList<Worker> fahrlehrer = new ArrayList<Worker>();

    int receiverID;
    int receivertype;
    String Receiver;
    Spinner spWorker;
    Spinner spWorkType;
    private String state;
    private EditText txtMessage;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmnewmail);

        findViewById(R.id.frmnewmail_btnSend).setOnClickListener(this);
        spWorker = (Spinner) findViewById(R.id.frmnewmail_spWorkerList);
        txtMessage = (EditText) findViewById(R.id.frmnewmail_edTask);

        spWorkType = (Spinner) findViewById(R.id.frmnewmail_spWorkerType);
        // The item-selected listener is attached only when the user touches spWorkType, so the
        // initial selection and the setSelection calls below do not run updateList through it.
        // Each touch installs a fresh listener in place of the last one. Returning false leaves
        // the touch unconsumed, so the spinner still opens.
        spWorkType.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                spWorkType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        updateList();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                return false;
            }
        });

        // Index 0 is the mitarbeiter label and index 1 the fahrlehrer label; the typ test below
        // and the position test in uploadData rely on this order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{getString(R.string.mitarbeiter), getString(R.string.fahrlehrer)});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWorkType.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        int mode = extras.getInt("mode"); //Auswahl zwischen neuer Nachricht oder Antwort auf eine Nachricht
        if (mode == 1) {//Antwort auf eine Nachricht
            int typ = extras.getInt("ReceiverTyp");
            int receiverID = extras.getInt("ReceiverID");
            String Receiver = extras.getString("Receiver");
            Worker aworker = new Worker(Receiver, receiverID);
            spWorkType.setSelection(typ);
            spWorkType.setEnabled(false);
            spWorker.setEnabled(false);
            if (typ == 0)
                mitarbeiter.add(aworker);
            else
                fahrlehrer.add(aworker);
            updateList();
        } else { //neue Nachricht
            if (savedInstanceState != null) {
                spWorkType.setSelection(savedInstanceState.getInt("position"));
                // Replaying the saved raw response refills the lists as the original fetch did. A
                // null state, from a response that had not yet arrived, returns early in
                // processResult.
                processResult(savedInstanceState.getString("state"));
            } else
                LoadData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", spWorkType.getSelectedItemPosition()); // save the selected position
        outState.putString("state", state);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frmnewmail_btnSend:
                uploadData();
                break;
        }
    }

    private void uploadData() {
        // Checks run in order: blank text after trimming first, then a missing recipient; only
        // when both pass is anything queued.
        if (txtMessage.getText().toString().trim().length() == 0) // Make sure the text box isn't empty
            Form.ShowMessage(this, getString(R.string.nachricht_darf_nicht_leer_sein));
        else if (spWorker.getSelectedItemPosition() == AdapterView.INVALID_POSITION)
            Form.ShowMessage(this, getString(R.string.es_gibt_keinen_empf_nger));
        else {
            String url = "mail_post.php";
            // encode so that '&', '=', '+' or '%' in the text cannot break the form data
            String encodedMessage;
            try {
                // For example, "Hi & bye" becomes "Hi+%26+bye". Every Java platform must support
                // UTF-8, so the raw-text fallback is not expected to run.
                encodedMessage = URLEncoder.encode(txtMessage.getText().toString().trim(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                encodedMessage = txtMessage.getText().toString().trim();
            }
            String data = "message=" + encodedMessage;
            Worker worker;
            // The recipient id goes into zu_m when position 0 (mitarbeiter) is selected, and into
            // zu otherwise.
            if (spWorkType.getSelectedItemPosition() == 0) {
                worker = mitarbeiter.get(spWorker.getSelectedItemPosition());
                data = data + "&zu=&zu_m=" + worker.id;
            } else {
                worker = fahrlehrer.get(spWorker.getSelectedItemPosition());
                data = data + "&zu_m&zu=" + worker.id;
            }
            PostQueue postQueue = PostQueue.getInstance();
            // The task label is the mail_an_s string formatted with the recipient's name. The null
            // means no file is attached, unlike the upload task built in frmPraxis.
            postQueue.postAndSendTask(this, new PostQueue.PostTask(getString(R.string.mail_an_s, worker.name), url, data, null), PostQueue.getStandartResultListener(this));
        }
    }

    private void LoadData() {
        String url = "mail_f_m.php";
        new HttpAsyncGet().setOnResultsListener(this).execute(url);
    }

    @Override
    public void processResult(String result) {
        if ((result == null) || result.equals("")) return;

        state = result;
        // The limit -1 keeps trailing empty fields, so "A;3|B;5#" still yields two parts, the
        // second one empty. For example, "A;3|B;5#C;7" gives mitarbeiter A (3) and B (5) and
        // fahrlehrer C (7). Entries without both a name and an id, such as empty ones, are
        // skipped.
        String[] datas = result.split("#", -1);
        if (datas.length >= 2) {
            String workersPart = datas[0];
            String driversPart = datas[1];
            String[] workers = workersPart.split(Pattern.quote("|"), -1);
            for (String s : workers) {
                String[] workerinfo = s.split(";");
                if (workerinfo.length >= 2)
                    mitarbeiter.add(new Worker(workerinfo[0], Integer.parseInt(workerinfo[1])));
            }
            String[] drivers = driversPart.split(Pattern.quote("|"), -1);
            for (String s : drivers) {
                String[] driverinfo = s.split(";");
                if (driverinfo.length >= 2)
                    fahrlehrer.add(new Worker(driverinfo[0], Integer.parseInt(driverinfo[1])));
            }
        }
        updateList();
    }

    private void updateList() {
        // The list is chosen by comparing the selected label with the mitarbeiter string. The new
        // adapter replaces spWorker's contents, and each entry is shown through Worker.toString,
        // which returns its name.
        String selected = (String) spWorkType.getSelectedItem();
        ArrayList<Worker> list;
        if (selected.equals(getString(R.string.mitarbeiter)))
            list = mitarbeiter;
        else
            list = fahrlehrer;
        ArrayAdapter<Worker> adapter = new ArrayAdapter<Worker>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWorker.setAdapter(adapter);
    }

    @Override
    public Context getContext() {
        return this;
    }

    private class Worker {
        public String name;
        public int id;

        public Worker(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public String toString() {
            return name;
        }
    }
}
