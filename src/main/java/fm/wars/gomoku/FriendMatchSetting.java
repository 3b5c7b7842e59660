/*
 * Lets the user set up a friend match by passphrase, with a custom time control and handicap.
 * Three SeekBars pick indexes into the mochiValues, fischerValues and byoValues tables, and each
 * bar's listener rewrites its label from the table value. onStart restores the last phrase and bar
 * positions from the default shared preferences and registers as a UserState observer, which
 * onStop removes. A play button records the game type. startGame then validates the settings and
 * phrase, saves them back to preferences and launches GameActivity with the phrase, time values
 * and handicap key as extras.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fm.wars.shogiquest.R;

import java.util.ArrayList;

public class FriendMatchSetting extends AppCompatActivity implements UserState.StateListener {
    EditText phraseInput;
    SeekBar mochiBar;
    SeekBar fischerBar;
    SeekBar byoBar;
    TextView mochiLabel;
    TextView fischerLabel;
    TextView byoLabel;
    Spinner handicapSpinner;
    /**
     * Parallel lists: the spinner shows handicapLabels, and the same position in handicapKeys
     * gives the key sent to the game.
     */
    ArrayList<String> handicapKeys;
    ArrayList<String> handicapLabels;
    UserState sessionManager;
    SharedPreferences preferences;
    /**
     * Tables that map a progress index to a value. Each bar's max is its table length minus one,
     * so progress is always a valid index; the mochi value is multiplied by 60 for customTcb, so
     * index 11 gives 15 and then 900.
     */
    static int[] mochiValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20};
    static int[] fischerValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    static int[] byoValues = {0, 3, 4, 5, 6, 8, 10, 15, 20, 30, 40, 60};

    private void showPhraseRequirements() {
        Utils.showMessage(this, R.string.phrase_requirements);
    }

    /**
     * Accepts the trimmed phrase only if it is 2 to 8 ASCII letters or digits: "ab12" passes, "a"
     * is too short, "abc-1" fails the pattern, and an empty field fails the + in the regex.
     */
    private boolean isPhraseValid() {
        String phrase = phraseInput.getText().toString().trim();
        if (!phrase.matches("[0-9a-zA-Z]+")) {
            return false;
        }
        if (phrase.length() < 2 || 8 < phrase.length()) {
            return false;
        }
        return true;
    }

    /**
     * Returns an error message, or an empty string when the combination is allowed. Mochi and byo
     * both at zero is rejected, and so are fischer and byo both above zero: fischer 5 with byo 10
     * fails, while fischer 5 with byo 0 passes.
     */
    private String validateSettings(String gtype) {
        int mochi = mochiValues[mochiBar.getProgress()];
        int fischer = fischerValues[fischerBar.getProgress()];
        int byo = byoValues[byoBar.getProgress()];

        if (mochi == 0 && byo == 0) {
            return getString(R.string.mochi_byo_both_zero_error);
        }

        if (fischer > 0 && byo > 0) {
            return getString(R.string.fischer_byo_both_positive_error);
        }

        // Tsuitate games allow only the first spinner entry, whose key is the empty string, so any
        // uwate or shitate key is rejected.
        if (gtype.equals("tsuitate")) {
            int selectedIndex = handicapSpinner.getSelectedItemPosition();
            // With no selection the spinner reports -1, which is treated as the first entry.
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }
            String handicap = handicapKeys.get(selectedIndex);
            if (!handicap.equals("")) {
                return getString(R.string.tsuitate_handicap_error);
            }
        }

        return "";
    }

    private void startGame(String gtype) {
        // Settings are checked before the phrase, so only the first problem found is shown, and
        // nothing is saved or started.
        String error = validateSettings(gtype);
        if (0 < error.length()) {
            Utils.showTitledMessage(this, 0, error);
            return;
        }
        if (!isPhraseValid()) {
            showPhraseRequirements();
            return;
        }

        String phrase = phraseInput.getText().toString().trim();
        int selectedIndex = handicapSpinner.getSelectedItemPosition();
        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        String handicap = handicapKeys.get(selectedIndex);

        // Saves the bar positions (indexes, not values) and the handicap key so onStart can
        // restore them; commit writes synchronously before GameActivity starts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("phrase", phrase);
        editor.putInt("advancedMochi", mochiBar.getProgress());
        editor.putInt("advancedFischer", fischerBar.getProgress());
        editor.putInt("advancedByo", byoBar.getProgress());
        editor.putString("advancedHandicap", handicap);
        editor.commit();

        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("gtype", gtype);
        intent.putExtra("phrase", phrase);
        // The extras carry table values, not indexes: with the default mochi index 10 and the
        // other bars at 0, this sends customTcb 600, customTci 0 and customTcs 0.
        intent.putExtra("customTcb", mochiValues[mochiBar.getProgress()] * 60);
        intent.putExtra("customTci", fischerValues[fischerBar.getProgress()]);
        intent.putExtra("customTcs", byoValues[byoBar.getProgress()]);
        intent.putExtra("customHandicap", handicap);
        startActivity(intent);
    }

    public void onClickHelp(View view) {
        Utils.showMessage(this, R.string.about_friend_match_advanced_settings);
    }

    public void onClickPlay(View view) {
        String gtype;
        // The tsuitate button selects tsuitate, and any other view passed here starts shogi10; the
        // choice is stored under gtype before validation, even if the game then does not start.
        if (view.getId() == R.id.tsuitate_button) {
            gtype = "tsuitate";
        } else {
            gtype = "shogi10";
        }
        // Uses the preferences field set in onStart, so this handler relies on onStart having run
        // first.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("gtype", gtype);
        editor.commit();
        startGame(gtype);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_match_setting);
        phraseInput = (EditText) findViewById(R.id.phrase_input);
        mochiBar = (SeekBar) findViewById(R.id.mochi_bar);
        fischerBar = (SeekBar) findViewById(R.id.fischer_bar);
        byoBar = (SeekBar) findViewById(R.id.byo_bar);
        mochiLabel = (TextView) findViewById(R.id.mochi_label);
        fischerLabel = (TextView) findViewById(R.id.fischer_label);
        byoLabel = (TextView) findViewById(R.id.byo_label);

        Intent intent = getIntent();
        String phrase = intent.getStringExtra("phrase");
        // Shows the phrase passed in the intent until onStart replaces the field with the saved
        // phrase.
        phraseInput.setText(phrase);

        mochiBar.setMax(mochiValues.length - 1);
        mochiBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int mochi = mochiValues[progress];
                mochiLabel.setText(String.format(getString(R.string.mochi_format), mochi));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        fischerBar.setMax(fischerValues.length - 1);
        fischerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int fischer = fischerValues[progress];
                fischerLabel.setText(String.format(getString(R.string.fischer_format), fischer));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        byoBar.setMax(byoValues.length - 1);
        byoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int byo = byoValues[progress];
                byoLabel.setText(String.format(getString(R.string.byo_format), byo));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        handicapSpinner = (Spinner) findViewById(R.id.handicap_select);
        handicapKeys = new ArrayList<>();
        handicapLabels = new ArrayList<>();

        // Entry 0 is the even game with the empty key, which validateSettings and the -1 fallback
        // rely on.
        handicapKeys.add("");
        handicapLabels.add(getString(R.string.hirate));

        String[] handicaps = {"KYO", "KAKU", "HISHA", "HIKYO", "RYOKYO",
                              "2MAI", "4MAI", "6MAI", "8MAI", "10MAI", "HADAKA"};
        // Adds two entries per handicap, uwate first, giving keys such as uwate:KYO and
        // shitate:KYO; with 11 handicaps the lists hold 23 entries.
        for (String handicap : handicaps) {
            String[] types = {"uwate", "shitate"};
            for (String type : types) {
                String key = type + ":" + handicap;
                String label = GameTypeStrings.getPrefixedString(this, handicap, type);
                handicapKeys.add(key);
                handicapLabels.add(label);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, handicapLabels);
        handicapSpinner.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sessionManager = UserState.getInstance();
        sessionManager.addObserver(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Restores saved state; missing values default to an empty phrase, mochi index 10, and 0
        // for the other two bars.
        String phrase = preferences.getString("phrase", "");
        phraseInput.setText(phrase);
        int mochiProgress = preferences.getInt("advancedMochi", 10);
        // Clamps each stored index into its table's range, so a stored mochi index of 15 becomes
        // 12 and later table lookups stay in bounds.
        mochiProgress = Math.max(0, mochiProgress);
        mochiProgress = Math.min(mochiValues.length - 1, mochiProgress);
        int fischerProgress = preferences.getInt("advancedFischer", 0);
        fischerProgress = Math.max(0, fischerProgress);
        fischerProgress = Math.min(fischerValues.length - 1, fischerProgress);
        int byoProgress = preferences.getInt("advancedByo", 0);
        byoProgress = Math.max(0, byoProgress);
        byoProgress = Math.min(byoValues.length - 1, byoProgress);

        mochiBar.setProgress(mochiProgress);
        fischerBar.setProgress(fischerProgress);
        byoBar.setProgress(byoProgress);

        // Labels are set directly because setProgress does not call the listener when the bar
        // already holds that value.
        mochiLabel.setText(String.format(getString(R.string.mochi_format), mochiValues[mochiProgress]));
        fischerLabel.setText(String.format(getString(R.string.fischer_format), fischerValues[fischerProgress]));
        byoLabel.setText(String.format(getString(R.string.byo_format), byoValues[byoProgress]));
    }

    @Override
    protected void onStop() {
        // Removes the observer added in onStart, so registration matches the visible part of the
        // lifecycle.
        sessionManager.removeObserver(this);
        super.onStop();
    }

    /**
     * Every UserState callback is empty here; the class registers as an observer but reacts to
     * none of them.
     */
    @Override
    public void onPlayedNumChanged(UserState sessionManager) {
    }
    @Override
    public void onStatsChanged(UserState sessionManager) {
    }
    @Override
    public void onProfileChanged(UserState sessionManager) {
    }
    @Override
    public void onLoginFailed(UserState sessionManager, String errorType) {
    }
    @Override
    public void onAccountError(UserState sessionManager, String errorType) {
    }
    @Override
    public void onRecordsChanged(UserState sessionManager) {
    }
    @Override
    public void onConfigChanged(UserState sessionManager) {
    }
    @Override
    public void onRegisterFailed(UserState sessionManager, String errorType) {
    }
    @Override
    public void onAccountChanged(UserState sessionManager) {
    }
}
