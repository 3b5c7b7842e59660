/*
 * Shows the signed-in player's total score, rank and per-game ratings, and opens store pages for
 * the other games. onStart fetches the SessionManager singleton, registers this activity as its
 * listener and calls updateRecords. updateRecords reads the manager's stats, parses its records
 * into name/rating pairs and groups colored ratings by game-key prefix into seven text views.
 * onStop unregisters and nulls the manager, so updateRecords only works between onStart and
 * onStop. Because onUpdate is empty, the figures are drawn only when the activity starts.
 */
package fm.wars.gomoku;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

public class MiscGamesActivity extends BaseActivity implements SessionManager.RecordListener
{
	/**
	 * Set in onStart and cleared in onStop, so it is null whenever the activity is stopped.
	 */
	private SessionManager sessionManager;
	private TextView titleView;
	private AdView adView;

	private void openMarketPage(String packageName) {
	    Uri uri = Uri.parse("market://details?id="+packageName);
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    try {
	        startActivity(intent);
	    } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
	    }
	}

	public void updateRecords() {
		final SessionManager.RecordData ud = sessionManager.stats;
		// No stats loaded yet: the views keep whatever they already show.
		if (ud == null) {
	        return;
		}

		titleView.setText(getString(R.string.title_activity_misc_games_format, ud.name));

        TextView scoreView    = (TextView) findViewById(R.id.score);
		TextView positionView = (TextView) findViewById(R.id.position);
        scoreView.setText(getString(R.string.score_format, ud.totalScore));
        positionView.setText(getString(R.string.position_among_format, ud.totalRank, ud.totalNum));

		TextView shogiView = (TextView) findViewById(R.id.shogi_record);
		TextView goView = (TextView)(findViewById(R.id.go_record));
		TextView tsuitateView = (TextView)(findViewById(R.id.tsuitate_record));
		TextView chessView = (TextView)(findViewById(R.id.chess_record));
		TextView reversiView = (TextView)(findViewById(R.id.reversi_record));
		TextView renjuView = (TextView)(findViewById(R.id.renju_record));
		TextView gammonView = (TextView)(findViewById(R.id.gammon_record));

		// Each group starts as an empty Spanned so concat always has a base; a game with no
		// matching records ends up with blank text.
		Spanned shogi = Html.fromHtml("");
		Spanned go = Html.fromHtml("");
		Spanned tsuitate = Html.fromHtml("");
		Spanned chess = Html.fromHtml("");
		Spanned reversi = Html.fromHtml("");
		Spanned renju = Html.fromHtml("");
		Spanned backgammon = Html.fromHtml("");

		// Groups are filled in the order the parsed list returns. Example: key "shogi10" with
		// rating 1500 appends the colored "1500", then the parenthesized type name, then a space,
		// to the shogi group.
		for (Utils.NameRating r : Utils.parseRankList(ud.records)) {
			String key = r.name;
			int rating = r.rating;

			// Parentheses are added only when a type name exists, so keys without one show just
			// the rating.
			String typeName = Utils.getGameTypeName(this, key);
			if (typeName.length() > 0) {
				typeName = "(" + typeName + ")";
			}

			// Only the rating sits inside the font tag, colored by the hex for its rating band;
			// the type name is appended as plain text.
			Spanned sp = (Spanned)TextUtils.concat(Html.fromHtml(
					"<font color='" + Utils.getColorHex(Utils.getRatingColorName(rating)) + "'>" 
					+ rating 
					+ "</font>"
					), typeName);

			// Prefixes are tested in order and the first match wins; a key matching none of them
			// is not shown in any view.
			if (key.startsWith("shogi")) {
				shogi = (Spanned)TextUtils.concat(shogi, sp, " ");
			} else if (key.startsWith("go")) {
				go = (Spanned)TextUtils.concat(go, sp, " ");
			} else if (key.startsWith("tsuitate")) {
				tsuitate = (Spanned)TextUtils.concat(tsuitate, sp, " ");
			} else if (key.startsWith("chess")) {
				chess = (Spanned)TextUtils.concat(chess, sp, " ");
			} else if (key.startsWith("reversi")) {
				reversi = (Spanned)TextUtils.concat(reversi, sp, " ");
			} else if (key.startsWith("renju")) {
				renju = (Spanned)TextUtils.concat(renju, sp, " ");
			} else if (key.startsWith("gammon")) {
				backgammon = (Spanned)TextUtils.concat(backgammon, sp, " ");
			}
		}
		// Each view's text is replaced outright, so repeated calls never accumulate old entries.
		shogiView.setText(shogi);
		goView.setText(go);
		tsuitateView.setText(tsuitate);
		chessView.setText(chess);
		reversiView.setText(reversi);
		renjuView.setText(renju);
		gammonView.setText(backgammon);
	}

	public void onClickShogi(View view) {
		openMarketPage("fm.wars.shogiquest");
	}

	public void onClickGo(View view) {
		openMarketPage("fm.wars.goquest");
	}

	public void onClickChess(View view) {
		openMarketPage("fm.wars.chessquest");
	}

	public void onClickReversi(View view) {
		openMarketPage("fm.wars.reversi");
	}

	public void onClickRenju(View view) {
		openMarketPage("fm.wars.gomoku");
	}

	/**
	 * Unlike the other handlers, this one shows an in-app message rather than a store page.
	 */
	public void onClickGammon(View view) {
		Utils.showMessage(MiscGamesActivity.this, R.string.about_gammon_quest);
	}

	public void onClickPosition(View view) {
		Intent intent = new Intent(this, TotalRankingActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_misc_games);

        titleView = (TextView)findViewById(R.id.titleBar);

		// The banner height is forced to the smart-banner pixel height for this device before any
		// ad is requested.
		adView = (AdView)findViewById(R.id.adView);
		ViewGroup.LayoutParams params = adView.getLayoutParams();
		params.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
		adView.setLayoutParams(params);

		AdConsent adHelper = new AdConsent(this);
		// An ad is requested only when the consent helper reports personalized ads as the default;
		// otherwise the banner stays empty.
		if (adHelper.isDefaultPersonalized())
		{
			adView.loadAd(adHelper.buildAdRequest());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetched again on every start because onStop sets the field to null.
		sessionManager = SessionManager.getInstance();
		sessionManager.addListener(this);

		// Called after registering, so the view is filled from whatever stats the manager already
		// holds.
		updateRecords();
	}

	@Override
	protected void onStop() {
		// Must run before the field is nulled below, or the listener could not be removed.
		sessionManager.removeListener(this);
		sessionManager = null;
		super.onStop();
	}

    @Override
    public void onUpdate(SessionManager manager) {
    }
}
