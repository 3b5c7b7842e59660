/*
 * Screen for choosing a time-control game type, plus an optional friend phrase, before starting
 * GameActivity. Each start path checks the phrase when its checkbox is ticked, stores the phrase
 * and the chosen type in default shared preferences, and then passes both as extras. The buttons
 * in buttonsByType are faded or drawn at full strength according to UserState's down table. They
 * are redrawn on start, on checkbox taps and whenever UserState reports changed stats. The
 * activity observes UserState only between onStart and onStop, and its other observer callbacks do
 * nothing.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import fm.wars.shogiquest.R;

import java.util.HashMap;
import java.util.Map;

public class TimeSelectActivity extends Activity implements UserState.StateListener {
    private UserState session;

    private SharedPreferences prefs;

    private CheckBox phraseCheckBox;

    private Button advancedButton;

    private Map<String, Button> buttonsByType;

    private Button button10min;

    private Button button5min;

    private Button button2min;

    private Button buttonTsuitate;

    private void showPhraseRequirements() {
        Utils.showMessage(this, R.string.phrase_requirements);
    }

    /**
     * Any phrase is accepted while the checkbox is clear; when it is ticked, the trimmed text must
     * pass Utils.isValidId.
     */
    private boolean isPhraseValid() {
        EditText phraseInput = (EditText) findViewById(R.id.phrase_input);

        if (phraseCheckBox.isChecked()) {
            String phrase = phraseInput.getText().toString().trim();
            return Utils.isValidId(phrase);
        }
        return true;

    }

    private void showTsuitateRules() {
        Utils.showMessage(this, R.string.about_tsutiate_rules);
    }

    private void setButtonState(Button button, int state) {
        // 0: disabled
        // 1: faded
        // 2: normal
        if (state <= 1) {
            // States 0 and 1 share the 0.25 alpha; only state 0 also disables the button.
            button.setAlpha(0.25F);
        } else {
            button.setAlpha(1F);
        }
        if (state == 0) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * Returns the trimmed phrase when the box is ticked and stores it under 'phrase' only if it is
     * non-empty; with the box clear it returns an empty string and leaves the stored phrase
     * untouched.
     */
    private String savePhrase() {
        EditText phraseInput = (EditText) findViewById(R.id.phrase_input);
        String ret = "";
        if (phraseCheckBox.isChecked()) {
            String phrase = phraseInput.getText().toString().trim();
            if (phrase != null && phrase.length() > 0) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences
                        (getApplicationContext()).edit();
                editor.putString("phrase", phrase);
                editor.commit();
            }
            ret = phrase;
        }
        return ret;

    }

    /**
     * Returns true when session.down maps the type to a positive value, or when session.down is
     * null and the type is 'shogi10_30s'; a type missing from an existing table gives false.
     */
    private boolean isGameAvailable(String type) {
        Integer downValue = null;
        if (session.down != null) {
            downValue = session.down.get(type);
        }
        if (downValue != null && downValue > 0) {
            return true;
        }

        if (session.down == null && type.equals("shogi10_30s")) {
            return true;
        }

        return false;
    }

    private void refreshButtons() {
        for (Map.Entry<String, Button> e : buttonsByType.entrySet()) {
            String type = e.getKey();
            Button button = e.getValue();
            boolean available;
            available = isGameAvailable(type);
            // A true result gives state 1 (faded but still enabled) and false gives state 2 (full
            // alpha); no button is set to state 0 here.
            int state = available ? 1 : 2;

            setButtonState(button, state);
        }
        // The literal comes first in the comparison, so a null mode takes the else branch and the
        // 10-minute button gets the long-game background.
        if ("abema".equals(session.mode)) {
            setAbemaBackground();
        } else {
            setLongBackground();
        }
    }

    private void setAbemaBackground() {
        button10min.setBackgroundResource(R.drawable.play_abema);
    }

    private void setLongBackground() {
        button10min.setBackgroundResource(R.drawable.play_long);
    }

    private void startGame(String gtype) {
        // An invalid phrase stops here with the requirements message, before anything is saved or
        // started.
        if (!isPhraseValid()) {
            showPhraseRequirements();
            return;
        }
        String phrase = savePhrase();
        saveGameType(gtype);
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("phrase", phrase);
        startActivity(intent);
    }

    private void saveGameType(String gtype) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gtype", gtype);
        editor.commit();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_time_select);

        phraseCheckBox = (CheckBox) findViewById(R.id.phrase_checkbox);
        advancedButton = (Button) findViewById(R.id.advanced_button);
        button10min = (Button) findViewById(R.id.button_10min);
        button5min = (Button) findViewById(R.id.button_5min);
        button2min = (Button) findViewById(R.id.button_2min);
        buttonTsuitate = (Button) findViewById(R.id.button_tsuitate);

        // Builds the map as an anonymous HashMap subclass filled in its initializer, so the button
        // fields must already be found above it. 'shogi10_30s' has no entry, so refreshButtons
        // never styles a button for it.
        buttonsByType = new HashMap<String, Button>() {{
            put("shogi10", button10min);
            put("shogi", button5min);
            put("shogi2", button2min);
            put("tsuitate", buttonTsuitate);
        }};
    }

    @Override
    protected void onStart() {
        super.onStart();
        session = UserState.getInstance();
        session.addObserver(this);

        // prefs is first set here, and saveGameType depends on it. The saved phrase is put back
        // into the input on every start.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String phrase = prefs.getString("phrase", "");
        EditText phraseInput = (EditText) findViewById(R.id.phrase_input);
        if (phraseInput != null) {
            phraseInput.setText(phrase);
        }
        refreshButtons();
    }

    @Override
    protected void onStop() {
        // Removes the observer added in onStart, so stats changes stop redrawing a stopped screen.
        session.removeObserver(this);
        super.onStop();
    }

    public void onClick10min(View view) {
        startGame("shogi10");
    }

    public void onClick2min(View view) {
        startGame("shogi2");
    }

    public void onClick30s(View view) {
        // When isGameAvailable reports true for 'shogi10_30s', a maintenance message is shown
        // instead of a game; with no down table at all, this branch is always taken.
        if (isGameAvailable("shogi10_30s")) {
            Utils.showMessage(this, R.string.maintenance_30s);
        } else {
            startGame("shogi10_30s");
        }
    }

    public void onClick5min(View view) {
        startGame("shogi");
    }

    public void onClickAdvanced(View view) {
        Intent intent = new Intent(this, FriendMatchSetting.class);
        // Stores the phrase in the same way startGame does and hands it to FriendMatchSetting as
        // an extra.
        intent.putExtra("phrase", savePhrase());
        startActivity(intent);
    }

    public void onClickHelp(View view) {
        showTsuitateRules();
    }

    public void onClickPhraseCheckbox(View view) {
        CheckBox phraseCheckBox = (CheckBox) view;
        EditText phraseInput = (EditText) findViewById(R.id.phrase_input);
        // The phrase input and the advanced button are shown only while the box is ticked;
        // INVISIBLE keeps their space in the layout, so nothing shifts.
        int visibility = phraseCheckBox.isChecked() ? View.VISIBLE : View.INVISIBLE;
        phraseInput.setVisibility(visibility);
        advancedButton.setVisibility(visibility);
        refreshButtons();
    }

    public void onClickTsuitate(View view) {
        startGame("tsuitate");
    }

    @Override
    public void onStatsChanged(UserState state) {
        // Stats changes can change the down table, so the button states are recomputed.
        refreshButtons();
    }

    @Override
    public void onRecordsChanged(UserState state) {

    }

    @Override
    public void onPlayedNumChanged(UserState state) {

    }

    @Override
    public void onConfigChanged(UserState state) {

    }

    @Override
    public void onAccountChanged(UserState state) {

    }

    @Override
    public void onProfileChanged(UserState state) {

    }

    @Override
    public void onLoginFailed(UserState state, String error) {

    }

    @Override
    public void onRegisterFailed(UserState state, String error) {

    }

    @Override
    public void onAccountError(UserState state, String error) {

    }
}
