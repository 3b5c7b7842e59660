/*
 * Shows the latest tournament of the user named in the launching intent, for the game type picked
 * in a segmented radio group. On each start, and each game-type tap, it asks LobbyManager for that
 * user's room and shows the progress dialog. onLobbyUpdated then dismisses the dialog and fills
 * the name, rating, rank, record and countdown from store.info, or reports no tournament when
 * info.error is set. Create is enabled only for a logged-in user whose shown tournament has ended,
 * or who has none.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

public class CurrentTournActivity extends BaseActivity implements LobbyManager.LobbyListener {

    private UserState profile;
    private LobbyManager tournamentStore;

    private RadioGroup gtypeGroup;
    /**
     * Set from the intent in onCreate and used only for the heading; requestTournament reads the
     * extra again itself.
     */
    private String userName;

    private TextView latestLabel;
    private TextView nameView;
    private TextView scheduleView;
    private TextView ratingView;
    private TextView positionView;
    private TextView winLossView;
    private Button viewButton;
    private Button createButton;
    private AdView adView;

    /**
     * Radio index i maps to GameTypeStrings.getGameTypeId(i), which relies on onCreate adding one
     * button per GAME_TYPE_IDS entry, in order. With no group, or nothing checked, it falls back
     * to shogi.
     */
    private String selectedGtype() {
        if (gtypeGroup != null) {
            final int count = gtypeGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                if (((RadioButton) gtypeGroup.getChildAt(i)).isChecked()) {
                    return GameTypeStrings.getGameTypeId(i);
                }
            }
        }
        return "shogi";
    }

    private void requestTournament(String gtype) {
        Intent intent = getIntent();
        String opponentId = intent.getStringExtra("userName");
        // Without a userName extra, nothing is requested and the progress dialog stays hidden.
        if (opponentId == null) return;
        tournamentStore.requestRoom(gtype, opponentId);
        // progressDialog comes from BaseActivity, and onLobbyUpdated dismisses it.
        progressDialog.show();
    }

    private void selectGtype(String gtype) {
        if (gtypeGroup != null) {
            // Any index at or past the number of game types is replaced by 0, so the first button
            // gets checked.
            int gtypeIndex = GameTypeStrings.indexOfGameType(gtype);
            if (gtypeIndex >= GameTypeStrings.GAME_TYPE_IDS.length) {
                gtypeIndex = 0; // fall back to the first game type
            }
            ((RadioButton) gtypeGroup.getChildAt(gtypeIndex)).setChecked(true);
        }
    }

    /**
     * Utils.formatDuration turns the timestamp into text that fills the placeholder of the given
     * format string.
     */
    private void showCountdown(long startTime, int stringResId) {
        String dtext = Utils.formatDuration(startTime);
        scheduleView.setText(getString(stringResId, dtext));
    }

    // LobbyListener /////////////////////////////////////////////////////

    @Override
    public void onLobbyUpdated(LobbyManager store) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Every field is cleared first, so values from an earlier update never linger when this
        // one lacks them.
        scheduleView.setText("");
        ratingView.setText("");
        positionView.setText("");
        winLossView.setText("");

        boolean createEnable = true;

        if (!profile.isLoggedIn()) {
            createEnable = false;
        }

        if (store.info.error == null || store.info.error.length() == 0) {

            // score is rating/wins/losses/draws: for 1520/12/5/1 the rating shows as 1520 and the
            // record as 12, 5 and 1. The -1 limit keeps trailing empty fields, so 1520/12/5/ fails
            // at parseInt rather than at the array index.
            String[] toks = store.info.score.split("/", -1);
            String rating = toks[0];
            int nWins = Integer.parseInt(toks[1]);
            int nLosses = Integer.parseInt(toks[2]);
            int nDraws = Integer.parseInt(toks[3]);

            String name = Utils.formatTournamentTitle(this, store.info.name, store.info.gtype);
            nameView.setText(name);

            ratingView.setText(rating);

            // rank is zero-based, hence the + 1: rank 0 of 32 entrants shows as position 1 of 32.
            String position = getString(
                    R.string.position_among_format, store.info.rank + 1, store.info.n
            );
            positionView.setText(position);

            String winrate = Utils.formatWinRate(nWins, nLosses, nDraws);
            String winLoss = getString(
                    R.string.win_loss_format, nWins, nLosses, nDraws, winrate
            );
            winLossView.setText(winLoss);

            long startTime = store.info.start;
            long endTime = store.info.end;
            if (endTime >= 0) {
                if (store.info.userName.equals(profile.userName)) {
                    createEnable = false;
                }
            }
            // A negative end marks an ended tournament. Otherwise a non-positive start means it is
            // running and the countdown targets its end, while a positive start means it has not
            // begun. Both cases that have not ended disable Create.
            if (endTime < 0) {
                scheduleView.setText(R.string.tournament_has_ended);
            } else if (startTime <= 0) {
                createEnable = false;
                showCountdown(endTime, R.string.tournament_ends_in_format);
            } else {
                createEnable = false;
                showCountdown(startTime, R.string.tournament_starts_in_format);
            }

            viewButton.setEnabled(true);
        } else {
            nameView.setText(R.string.not_in_tournament);
            viewButton.setEnabled(false);
        }

        createButton.setEnabled(createEnable);
    }

    public void onClickCreate(View view) {
        Intent intent = new Intent(this, TournCreateActivity.class);
        intent.putExtra("gtype", this.selectedGtype());
        startActivity(intent);
    }

    public void onClickGtype(View view) {
        final String gtype = this.selectedGtype();
        requestTournament(gtype);
    }

    public void onClickOngoing(View view) {
        Intent intent = new Intent(this, TournsListActivity.class);
        intent.putExtra("gtype", this.selectedGtype());
        startActivity(intent);
    }

    public void onClickTourn(View view) {
        // goto TournActivity
        if (tournamentStore.info.id != null)  {
            Intent intent = new Intent(this, TournActivity.class);
            intent.putExtra("id", tournamentStore.info.id);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_current_tourn);

        {
            // The layout's adView element serves only as the container. It is sized to the smart
            // banner height, and a new AdView is added inside it.
            ViewGroup adBlock = (AdView) findViewById(R.id.adView);
            {
                // size the ad block to the banner height
                ViewGroup.LayoutParams layoutParams = adBlock.getLayoutParams();
                int adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
                layoutParams.height = adHeight;
                adBlock.setLayoutParams(layoutParams);
            }
            {
                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-0000000000000000/3333333333");
                adView.setAdSize(AdSize.SMART_BANNER);
                adBlock.addView(adView);
            }
            AdConsent adHelper = new AdConsent(this);
            // The ad is requested only when AdConsent reports personalized ads as the default;
            // otherwise no ad is loaded into the banner.
            if (adHelper.isDefaultPersonalized()) {
                adView.loadAd(adHelper.buildAdRequest());
            }
        }

        gtypeGroup = (RadioGroup) findViewById(R.id.segmented_gtype);
        Intent intent = getIntent();
        // With a single game type, no buttons are added and the group is hidden.
        if (GameTypeStrings.GAME_TYPE_IDS.length > 1) {
            LayoutInflater inflater = getLayoutInflater();
            for (int i = 0; i < GameTypeStrings.GAME_TYPE_IDS.length; ++i) {
                RadioButton radio = (RadioButton) inflater.inflate(R.layout.gtype_radiobutton, null, false);
                radio.setText(GameTypeStrings.getGameTypeShortName(this, GameTypeStrings.GAME_TYPE_IDS[i]));
                gtypeGroup.addView(radio);
            }
            if (Build.VERSION.SDK_INT < 21) {
                gtypeGroup.setBackgroundColor(Color.GRAY);
            }
            String gtype = intent.getStringExtra("gtype");
            // Checking a button in code does not fire onClickGtype; onStart sends the first
            // request for the selected type.
            selectGtype(gtype);
        } else {
            gtypeGroup.setVisibility(View.GONE);
        }

        userName = intent.getStringExtra("userName");

        latestLabel = (TextView) findViewById(R.id.latest_tournament_label);
        nameView = (TextView) findViewById(R.id.name);
        scheduleView = (TextView) findViewById(R.id.schedule);
        ratingView = (TextView) findViewById(R.id.rating);
        positionView = (TextView) findViewById(R.id.position);
        winLossView = (TextView) findViewById(R.id.win_loss);

        viewButton = (Button) findViewById(R.id.view_button);
        createButton = (Button) findViewById(R.id.create_button);
        latestLabel.setText(getString(R.string.latest_tournament_format, userName));
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // The banner is paused and resumed along with the activity, as AdView expects.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.profile = UserState.getInstance();
        this.tournamentStore = LobbyManager.getInstance();
        this.tournamentStore.addListener(this);
        // The listener is added before the request, so the reply cannot arrive before anyone is
        // listening.
        requestTournament(this.selectedGtype());
    }

    @Override
    protected void onStop() {
        // Clearing the reference after removal means a repeated stop skips the removal.
        if (tournamentStore != null) {
            tournamentStore.removeListener(this);
            tournamentStore = null;
        }
        super.onStop();
    }

}
