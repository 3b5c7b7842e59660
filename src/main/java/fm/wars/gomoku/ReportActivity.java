/*
 * Lets the player report an opponent for a chosen reason with optional detail text. onCreate reads
 * the opponent and game from the intent extras and builds the reason spinner. onStart registers
 * with GameNotifier and asks for the report quota behind a progress dialog, which onReportQuota
 * dismisses. onClickSubmit checks the choice, asks for confirmation, then sends the report through
 * GameNotifier and closes the screen, while onReportResult shows the outcome. onStop removes the
 * listener that onStart added.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fm.wars.shogiquest.R;

public class ReportActivity extends SessionActivity
  implements GameNotifier.GameEventListener  {
  EditText detailEdit;
  TextView detailCountView;
  TextView opponentLabel;
  Spinner reasonSpinner;
  String opponentId;
  String opponentName;
  String gameType;
  String gameId;
  /**
   * Parallel arrays from GameTypeStrings: the spinner shows reasonLabels, and the same position
   * indexes reasonKeys for the value sent, so both must have equal length and order.
   */
  String[] reasonKeys;
  String[] reasonLabels;

  /**
   * Callback for GameEventListener.
   */
  @Override
  public void onReportQuota(int quota) {
    progressDialog.dismiss();

    // A quota of 0 or less shows the quota-zero message; any positive value just leaves the form
    // open for input.
    if (quota <= 0) {
      Utils.showFinishingMessage(this, R.string.app_name,
              getString(R.string.report_quota_zero));
    }
  }

  /**
   * Callback for GameEventListener.
   */
  @Override
  public void onReportResult(String error) {
      // A null error counts as success; any non-null string, even an empty one, shows the generic
      // error text rather than the string itself.
      progressDialog.dismiss();
      Utils.showTitledMessage(this, R.string.app_name,
	      getString( (error != null) ?
		  R.string.report_error : R.string.report_received_ok ));
  }

  public void onClickSubmit(View view) {
    int pos = reasonSpinner.getSelectedItemPosition();

    Toast.makeText(this, reasonLabels[pos], Toast.LENGTH_SHORT).show();


    final String reason = reasonKeys[pos];

    // Only the keys "etc" and "soft" require detail text; whitespace-only input counts as empty
    // because it is trimmed before the length check.
    if (reason.equals("etc") || reason.equals("soft")) {
      if (detailEdit.getText().toString().trim().length() == 0) {
	Utils.showMessage(this, R.string.report_need_detail);
	return;
      }
    }
    // Inside the anonymous listener, this would mean the listener, so the activity is captured
    // here for finish().
    final Activity self = this;

    String str = String.format(getString(R.string.report_confirm_format),
	  opponentName,
	  reasonLabels[pos]);
    AlertDialog.Builder p = new AlertDialog.Builder(this);
    p.setTitle(R.string.app_name);
    p.setMessage(str);
    p.setPositiveButton(R.string.Yes,
	new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface d, int id) {
	      progressDialog.show();
	      // The detail text is sent untrimmed, as typed; the last report time is recorded and the
	      // screen closed right after the send call, without waiting for onReportResult.
	      GameNotifier.getInstance().sendReport(sessionManager.userId,
		  sessionManager.token,
		  opponentId, gameType, gameId,
		  reason,
		  detailEdit.getText().toString());
	      UserState.getInstance().updateLastReportTime();
	      self.finish();
	    }
	});

    p.setNegativeButton(R.string.No,
	new DialogInterface.OnClickListener() {
	  @Override
	  public void onClick(DialogInterface d, int id) {
	  }
	});

    AlertDialog dialog = p.create();
    dialog.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_report);

    Intent intent = getIntent();
    opponentId = intent.getStringExtra("opponentId");
    opponentName = intent.getStringExtra("opponentName");
    gameType = intent.getStringExtra("gtype");
    gameId = intent.getStringExtra("gameId");

    opponentLabel = (TextView) findViewById(R.id.opponent_label);
    opponentLabel.setText(getString(R.string.reporting_format, opponentName));

    reasonSpinner = (Spinner) findViewById(R.id.reason_spinner);

    reasonKeys = GameTypeStrings.getReportReasonKeys();
    reasonLabels = GameTypeStrings.getReportReasons(this);
    
    ArrayAdapter<String> adapter = new ArrayAdapter<String> (this,
	    android.R.layout.simple_spinner_dropdown_item,
	    reasonLabels);
    reasonSpinner.setAdapter(adapter);

    detailEdit = (EditText) findViewById(R.id.detail_edit_view);
    detailCountView = (TextView) findViewById(R.id.detail_count_view);

    detailEdit.addTextChangedListener(new TextWatcher() {
	@Override
	  public void	afterTextChanged(Editable str) {
	    int len = str.length();
	    // Shows the characters left out of 140 and goes negative past the limit: 150 characters
	    // show -10.
	    int remain = 140 - len;

	    detailCountView.setText(Integer.toString(remain));
	  }
	@Override
	  public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
	    // NOP
	  }
	@Override
	  public void	onTextChanged(CharSequence s, int start, int before, int count) {
	    // NOP
	  }
    });

    // Created once here and reused: onStart shows it on every start, and the quota and result
    // callbacks dismiss it.
    progressDialog = new ProgressDialog(this, R.style.MyTheme);
    progressDialog.setCancelable(true);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    progressDialog.setIndeterminate(true);
  }

  @Override
  protected void onStart() {
    super.onStart();
    GameNotifier notifier = GameNotifier.getInstance();
    // The listener is added before the quota request so that the reply can reach onReportQuota.
    notifier.addListener(this);
    progressDialog.show();
    notifier.requestReportQuota(sessionManager.userId, sessionManager.token, gameType);
  }

  @Override
  protected void onStop() {
    GameNotifier.getInstance().removeListener(this);
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    super.onStop();
  }
}
