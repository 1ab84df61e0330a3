/*
 * Shows one received mail. The sender and date come from the launching Intent's extras, and the
 * message body is fetched from mail_open.php by mail id once the views are set up. The fetched
 * text arrives through processResult, which also sets RESULT_OK for the caller. The reply button
 * hands the sender name, sender id and type to frmNewMail with mode 1, where they fix the
 * recipient.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

public class frmMailView extends Activity implements View.OnClickListener, ResultsListener {
    int mailID;
    int SenderID;
    String sender;
    int typ;
    private TextView tvMessage;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmmailview);

        Bundle extras = getIntent().getExtras();
        mailID = extras.getInt("ID");
        SenderID = extras.getInt("SenderID");
        typ = extras.getInt("Type");
        sender = extras.getString("Sender");
        String date = extras.getString("Date");
        TextView tvSender = (TextView) findViewById(R.id.frmmailview_tvSender);
        tvSender.setText(sender);
        TextView tvDate = (TextView) findViewById(R.id.frmmailview_tvDatum);
        tvDate.setText(date);
        tvMessage = (TextView) findViewById(R.id.frmmailview_tvMail);
        findViewById(R.id.frmmailview_btnReply).setOnClickListener(this);
        LoadData();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frmmailview_btnReply:// Auf eine Nachricht antworten
                Intent i = new Intent(this, frmNewMail.class);//form für das antworten
                i.putExtra("Receiver", sender);
                i.putExtra("ReceiverID", SenderID);
                i.putExtra("ReceiverTyp", typ);
                i.putExtra("mode", 1);
                startActivity(i);
                break;
        }
    }

    private void LoadData() {
        // The id is appended without encoding; as an int it holds only digits and an optional
        // minus sign.
        String url = "mail_open.php?mail_id=" + mailID;
        new HttpAsyncGet().setOnResultsListener(this).execute(url);
    }

    @Override
    public void processResult(String result) {
        // An empty response leaves the body blank and sets no result. Otherwise the body is the
        // second ';'-separated field, so "4;Hello" shows "Hello". A response with only one field
        // shows nothing but still sets RESULT_OK.
        if (result.equals("")) return;
        String[] datas = result.split(";");
        if (datas.length >= 2)// hat es nachrichten?
            tvMessage.setText(datas[1]);
        // The mail is read now, so frmMail fetches its list again.
        setResult(RESULT_OK);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
