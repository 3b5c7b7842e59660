/*
 * Settings screen for bot, handicap, display and profile preferences kept in UserState. onCreate
 * registers as a UserState observer, calls requestGtypes and shows a progress dialog;
 * onConfigChanged dismisses the dialog and fills the bot, handicap, pass and profile controls from
 * the session. onStart fills the board, komaoto and hide controls straight from session fields.
 * Each click handler writes one change back through a UserState method, and onRecordsChanged shows
 * the profile-updated message. The ads-consent button appears only when ConsentInformation reports
 * an EEA or unknown location.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;

import fm.wars.shogiquest.R;

/**
 * An activity to manage configuration of the application.
 */
public class SetupActivity
extends BaseActivity
implements UserState.StateListener, ConsentManager.ConsentCallback {
	private UserState session;
	/**
	 * Created only in onCreate; dismissProgress sets it to null, so once dismissed it is not shown
	 * again for this activity instance.
	 */
	private ProgressDialog configProgressDialog;

	private RadioGroup shogi10BotGroup;
	private RadioGroup shogiBotGroup;
	private RadioGroup shogi2BotGroup;
	private RadioGroup tsuitateBotGroup;
	private CheckBox shogi10HandicapBox;
	private CheckBox shogiHandicapBox;
	private CheckBox shogi2HandicapBox;
	private TextView passView;
	private EditText profileEdit;
	private RadioGroup boardStonesGroup;
	private RadioGroup komaotoGroup;
	private CheckBox hideOpponentStatsBox;
	private CheckBox hideOpponentNameBox;
	private CheckBox hideWatchingBox;
	private TextView letterCountView;

	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_setup);

			session = UserState.getInstance();
			session.init(this);
			// The observer is added before requestGtypes so that the onConfigChanged reply can
			// reach this screen.
			session.addObserver(this);
			session.requestGtypes();

			configProgressDialog = new ProgressDialog(this, R.style.MyTheme);
			configProgressDialog.setCancelable(true);
			configProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			configProgressDialog.setIndeterminate(true);
			configProgressDialog.show();

			shogi10BotGroup = (RadioGroup) findViewById(R.id.bot_pref_select_shogi10);
			shogiBotGroup = (RadioGroup) findViewById(R.id.bot_pref_select_shogi);
			shogi2BotGroup = (RadioGroup) findViewById(R.id.bot_pref_select_shogi2);
			tsuitateBotGroup = (RadioGroup) findViewById(R.id.bot_pref_select_tsuitate);
			shogi10HandicapBox = (CheckBox) findViewById(R.id.handicap_checkbox_shogi10);
			shogiHandicapBox = (CheckBox) findViewById(R.id.handicap_checkbox_shogi);
			shogi2HandicapBox = (CheckBox) findViewById(R.id.handicap_checkbox_shogi2);
			passView = (TextView) findViewById(R.id.pass);
			boardStonesGroup = (RadioGroup) findViewById(R.id.board_stones_pref);
			komaotoGroup = (RadioGroup) findViewById(R.id.komaoto_pref);
			hideOpponentStatsBox = (CheckBox) findViewById(R.id.hide_opponent_stats_checkbox);
			hideOpponentNameBox = (CheckBox) findViewById(R.id.hide_opponent_name_checkbox);
			hideWatchingBox = (CheckBox) findViewById(R.id.hide_watching_checkbox);
			letterCountView = (TextView) findViewById(R.id.numLettersView);

			profileEdit = (EditText) findViewById(R.id.profileEditText);
			profileEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void	afterTextChanged (Editable s) {
					}
					@Override
					public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
						// NOP
					}
					@Override
					public void	onTextChanged (CharSequence s, int start, int before, int count) {
						int len = s.length();
						// Shows the characters left out of 200, counting untrimmed text, and goes
						// negative past the limit: 210 characters show -10.
						letterCountView.setText(Integer.toString(200 - len));
					}

				});

			// Have "Set preference" button for personalized ads.
			if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
				TextView tv = (TextView) findViewById(R.id.set_personalized_label);
				Button button = (Button) findViewById(R.id.set_personalized_button);
				tv.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);
			}
		}

	@Override
		protected void onStart() {
			super.onStart();

			// Added again on every start, since onStop removes it; a second add is ignored.
			session.addObserver(this);

			// Set radiobuttons
			if (session.boardAndStones == 0) {
				boardStonesGroup.check(R.id.radiobutton_board_normal);
			}
			else if (session.boardAndStones == 1) {
				boardStonesGroup.check(R.id.radiobutton_board_book);
			}
			else {
				boardStonesGroup.check(R.id.radiobutton_board_one_letter);
			}

			// Only 0 selects classic; every other value selects real.
			if (session.komaoto == 0) {
				komaotoGroup.check(R.id.radiobutton_komaoto_classic);
			}
			else {
				komaotoGroup.check(R.id.radiobutton_komaoto_real);
			}

			hideOpponentStatsBox.setChecked(session.hideOpponentStats);
			hideOpponentNameBox.setChecked(session.hideOpponentName);
			hideWatchingBox.setChecked(session.hideWatchers);
		}

	@Override
		protected void onStop() {
			// The dialog is dismissed on stop so it does not outlive the visible screen, and the
			// observer added in onStart is removed.
			dismissProgress();
			session.removeObserver(this);
			super.onStop();
		}

	/**
	 * Can be called repeatedly: after the first call it finds null and only assigns null again, so
	 * onStop, onConfigChanged and onRecordsChanged may each call it.
	 */
	private void dismissProgress() {
		if (configProgressDialog != null) {
			configProgressDialog.dismiss();
		}
		configProgressDialog = null;
	}

	// UserState.StateListener
	@Override
	public void onProfileChanged(UserState _session) {
	}

	// UserState.StateListener
	@Override
	public void onPlayedNumChanged(UserState _session) {
	}

	// UserState.StateListener
	@Override
	public void onStatsChanged(UserState _session) {
	}

	// UserState.StateListener
	@Override
	public void onConfigChanged(UserState _session) {
		dismissProgress();

		// Set radiobuttons
		if (_session.botPrefs[0] == 1) {
			shogi10BotGroup.check(R.id.radiobutton_shogi10_bot_like);
		}
		else if (_session.botPrefs[0] == 0) {
			shogi10BotGroup.check(R.id.radiobutton_shogi10_bot_default);
		}
		else if (_session.botPrefs[0] == -2) {
			shogi10BotGroup.check(R.id.radiobutton_shogi10_bot_no);
		}

		if (_session.botPrefs[1] == 1) {
			shogiBotGroup.check(R.id.radiobutton_shogi_bot_like);
		}
		else if (_session.botPrefs[1] == 0) {
			shogiBotGroup.check(R.id.radiobutton_shogi_bot_default);
		}
		else if (_session.botPrefs[1] == -2) {
			shogiBotGroup.check(R.id.radiobutton_shogi_bot_no);
		}

		if (_session.botPrefs[2] == 1) {
			shogi2BotGroup.check(R.id.radiobutton_shogi2_bot_like);
		}
		else if (_session.botPrefs[2] == 0) {
			shogi2BotGroup.check(R.id.radiobutton_shogi2_bot_default);
		}
		else if (_session.botPrefs[2] == -2) {
			shogi2BotGroup.check(R.id.radiobutton_shogi2_bot_no);
		}

		if (_session.botPrefs[3] == 1) {
			tsuitateBotGroup.check(R.id.radiobutton_tsuitate_bot_like);
		}
		else if (_session.botPrefs[3] == 0) {
			tsuitateBotGroup.check(R.id.radiobutton_tsuitate_bot_default);
		}
		else if (_session.botPrefs[3] == -2) {
			tsuitateBotGroup.check(R.id.radiobutton_tsuitate_bot_no);
		}

		// Any non-zero handicap value shows as checked, while onClickHandicapCheckbox writes only
		// 3 or 0.
		shogi10HandicapBox.setChecked(_session.handiPrefs[0]!=0);
		shogiHandicapBox.setChecked(_session.handiPrefs[1]!=0);
		shogi2HandicapBox.setChecked(_session.handiPrefs[2]!=0);
		passView.setText(_session.pass);

		// The profile text is replaced only for a non-empty url, and the count is 200 minus its
		// length, so a 30-character url shows 170. A null or empty url leaves the field's contents
		// and shows 200.
		String p = _session.url;
		int remain = 200;
		if (p != null && p.length() > 0) {
			remain = 200 - p.length();
			profileEdit.setText(_session.url);
		}
		letterCountView.setText("" + remain);
	}

	// UserState.StateListener
	@Override
		public void onRecordsChanged(UserState _session) {
			// Dismisses any remaining progress dialog and shows the profile-updated message on
			// every records change.
			dismissProgress();

			Utils.showMessage(this, R.string.profile_updated);
		}

	// UserState.StateListener
	@Override
		public void onAccountError(UserState _session, String e) {
		}

	// UserState.StateListener
	@Override
	public void onLoginFailed(UserState _session, String e) {
	}

	// UserState.StateListener
	@Override
	public void onRegisterFailed(UserState _session, String e) {
	}

	@Override
	public void onFinished() {
	}

	// UserState.StateListener
	@Override
	public void onAccountChanged(UserState _session) {
	}


	/**
	 * Called when Bot usage radiobutton is clicked.
	 */
	public void onClickBotPref(View v) {
		boolean checked = ((RadioButton) v).isChecked();
		// Only a button that ends up checked sends a preference; the ids map to 1 for like, 0 for
		// default and -2 for no, per game type.
		if (!checked) return;

		switch(v.getId()) {
			case R.id.radiobutton_shogi10_bot_like:
				session.updateBotPref("shogi10", 1);
				break;
			case R.id.radiobutton_shogi10_bot_default:
				session.updateBotPref("shogi10", 0);
				break;
			case R.id.radiobutton_shogi10_bot_no:
				session.updateBotPref("shogi10", -2);
				break;

			case R.id.radiobutton_shogi_bot_like:
				session.updateBotPref("shogi", 1);
				break;
			case R.id.radiobutton_shogi_bot_default:
				session.updateBotPref("shogi", 0);
				break;
			case R.id.radiobutton_shogi_bot_no:
				session.updateBotPref("shogi", -2);
				break;

			case R.id.radiobutton_shogi2_bot_like:
				session.updateBotPref("shogi2", 1);
				break;
			case R.id.radiobutton_shogi2_bot_default:
				session.updateBotPref("shogi2", 0);
				break;
			case R.id.radiobutton_shogi2_bot_no:
				session.updateBotPref("shogi2", -2);
				break;

			case R.id.radiobutton_tsuitate_bot_like:
				session.updateBotPref("tsuitate", 1);
				break;
			case R.id.radiobutton_tsuitate_bot_default:
				session.updateBotPref("tsuitate", 0);
				break;
			case R.id.radiobutton_tsuitate_bot_no:
				session.updateBotPref("tsuitate", -2);
				break;
		}
	}


	/**
	 * Called when Handicap checkbox is clicked.
	 */
	public void onClickHandicapCheckbox(View v) {
		CheckBox checkbox = (CheckBox) v;
		// The three checks leave type null for any other view, and then nothing is sent; a checked
		// box sends 3 and an unchecked one 0.
		String type = null;

		if (v.getId() == R.id.handicap_checkbox_shogi10) {
			type = "shogi10";
		}
		if (v.getId() == R.id.handicap_checkbox_shogi) {
			type = "shogi";
		}
		if (v.getId() == R.id.handicap_checkbox_shogi2) {
			type = "shogi2";
		}
		int pref = checkbox.isChecked() ? 3 : 0;
		if (type != null) {
			session.updateHandiPref(type, pref);
		}
	}

	/**
	 * Called when hiding opponent's name checkbox is clicked.
	 */
	public void onClickHideOpponentName(View v) {
		CheckBox checkbox = (CheckBox) v;
		// Each hide setting is sent as the new checked state; onStart reads the same session
		// fields back on the next start.
		session.setHideOpponentName(checkbox.isChecked());
	}

	/**
	 * Called when hiding opponent's stats checkbox is clicked.
	 */
	public void onClickHideOpponentStats(View v) {
		CheckBox checkbox = (CheckBox) v;
		session.setHideOpponentStats(checkbox.isChecked());
	}


	/**
	 * Called when hiding watchers checkbox is clicked.
	 */
	public void onClickHideWatchers(View v) {
		CheckBox checkbox = (CheckBox) v;
		session.setHideWatchers(checkbox.isChecked());
	}

	/**
	 * Called when boardAndStones radiobutton is clicked.
	 */
	public void onClickBoardAndStonesPref(View v) {
		boolean checked = ((RadioButton) v).isChecked();
		if (!checked) return;

		// Writes 0, 1 or 2 to match the values onStart reads back for the board radio group.
		switch(v.getId()) {
			case R.id.radiobutton_board_normal:
				session.setBoardAndStones(0);
				break;
			case R.id.radiobutton_board_book:
				session.setBoardAndStones(1);
				break;
			case R.id.radiobutton_board_one_letter:
				session.setBoardAndStones(2);
				break;
		}
	}

	/**
	 * Called when komaoto radiobutton is clicked.
	 */
	public void onClickKomaotoPref(View v) {
		boolean checked = ((RadioButton) v).isChecked();
		if (!checked) return;

		switch(v.getId()) {
			case R.id.radiobutton_komaoto_classic:
				session.setKomaoto(0);
				break;
			case R.id.radiobutton_komaoto_real:
				session.setKomaoto(1);
				break;
		}
	}

	/**
	 * Called when Pass resend button is clicked.
	 */
	public void onClickSendPassword(View v) {
		Intent intent = new Intent(this, QuestAuth.class);
		startActivity(intent);
	}

	/**
	 * Called when Profile update button is clicked.
	 */
	public void onClickUpdateProfile(View v) {
		String url = profileEdit.getText().toString().trim();

		// A trimmed url of up to 200 characters goes to updateSessionUrl; longer text is ignored
		// with no message.
		if (url.length() <= 200) {
			session.updateSessionUrl(url);
		}
	}

	/**
	 * Called when the button for personalized ads is clicked.
	 */
	public void onClickSetPersonalized(View v) {
		// This activity serves as both the context and the ConsentCallback, whose onFinished does
		// nothing here.
		ConsentManager.getInstance().requestConsent(this, this);
	}
}
