/*
 * Shows one player's profile for a chosen game type: rating, rank, win/loss record, streaks,
 * per-side records, best castle and opening, and ratings in other games. loadUser shows a spinner
 * and asks the shared SessionManager singleton to fetch data for the id and token from the launch
 * intent. SessionManager reports back through onUpdate, which either handles an auth error or
 * calls showUserData to fill the views from session.stats. The listener is added in onCreate or
 * onStart and removed in onStop, which also nulls session, so showUserData does nothing while
 * stopped. The game-type radio buttons are built in onCreate, and the index of the checked button
 * maps to a game type id.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

import fm.wars.shogiquest.R;

public class UserActivity extends SessionActivity implements SessionManager.RecordListener {
	/**
	 * Handlers that rely on session.stats check reloadIfNameChanged first; when a reload starts,
	 * navigation is skipped and the user must tap again.
	 */
	public void onClickMiscGames(View v) {
		if (!reloadIfNameChanged(selectedGtype("shogi"))) {
			startActivity(new Intent(this, MiscGamesActivity.class));
		}
	}

	public void onClickStudy(View v) { startActivity(new Intent(this, StudyMenuActivity.class)); }

	public void onClickDetails(View v) {
		if (!reloadIfNameChanged(selectedGtype("shogi"))) {
			startActivity(new Intent(this, UserDetailActivity.class));
		}
	}

	public void onClickCastle(View view) {
		// Empty text means showUserData found no kakoi record, so there is nothing to list.
		if (castleView.getText().length() == 0) return;

		if (!reloadIfNameChanged(selectedGtype("shogi"))) {
			Intent it = new Intent(this, KakoiListActivity.class);
			it.putExtra("category", "kakoi");
			startActivity(it);
		}
	}

	public void onClickOpening(View view) {
		if (openingView.getText().length() == 0) return;

		if (!reloadIfNameChanged(selectedGtype("shogi"))) {
			Intent it = new Intent(this, KakoiListActivity.class);
			it.putExtra("category", "senkei");
			startActivity(it);
		}
	}

	public void onClickRecentGames(View v) {
		Intent it = new Intent(this, RecentGamesActivity.class);
		String selectedGtype = selectedGtype("shogi");
		it.putExtra("gtype", selectedGtype);
		// The name is taken from nameView, which is what is on screen, not from session.stats.
		it.putExtra("id", getProfileUserId());
		it.putExtra("name", getUserName());
		startActivity(it);
	}

	public void onClickRanking(View v) {
		Intent it = new Intent(this, RankingActivity.class);
		String selectedGtype = selectedGtype("shogi");
		it.putExtra("gtype", selectedGtype);
		startActivity(it);
	}

	/**
	 * Null between onStop and the next onStart.
	 */
	private SessionManager session;
	private ProgressDialog loadingDialog;

	TextView nameView;
	Button conditionButton;
	Button tournButton;
	private ImageView profileImage;
	private ImageView avatarImage;
	private Drawable personDrawable;
	private Drawable personOutlineDrawable;
	TextView danView;
	TextView ratingView;
	TextView rankingView;
	TextView winLossView;
	TextView streakView;
	TextView blackRecordView;
	TextView whiteRecordView;
	TextView castleView;
	ImageView castleArrow;
	TextView openingView;
	ImageView openingArrow;
	TextView shogiRecordView;
	TextView goRecordView;
	TextView tsuitateRecordView;
	TextView chessRecordView;
	TextView reversiRecordView;
	TextView renjuRecordView;
	TextView gammonRecordView;
	private RadioGroup gtypeGroup;
	ConstraintLayout contentLayout;
	private AdView adView;

	/**
	 * Reads only session.stats, which the singleton shares, so it reflects the last fetch made by
	 * any listener.
	 */
	private void showUserData() {
		if (session == null) {
			return;
		}
		final SessionManager.RecordData data = session.stats;

		List<String> gameTypesList = Arrays.asList(GameTypeStrings.GAME_TYPE_IDS);
		if (gameTypesList.contains(data.gtype)) {
			tournButton.setVisibility( View.VISIBLE );
		} else {
			tournButton.setVisibility( View.GONE );
		}

		// Another user's profile without a URL hides the image; otherwise a URL gives the filled
		// person icon and no URL gives the outline icon.
		if (!data.name.equals(UserState.getInstance().userName) && (data.url == null || data.url.length() == 0)) {
			profileImage.setVisibility(View.GONE);
		} else {
			profileImage.setImageDrawable(data.url != null && data.url.length() > 0 ?
					personDrawable : personOutlineDrawable);
		}

		nameView.setTextColor(Utils.getColorInt(Utils.getRatingColorName(data.rating)));
		nameView.setText(data.name);

		if (data.url != null && data.url.length() > 0) {
			// onClickName reads this tag to show the URL.
			nameView.setTag(R.id.USER_URL, data.url);
		}

		if (data.conditions != null) {
			// Stored as a tag for onClickCondition; when conditions is null the tag is left as it
			// was.
			String condition = buildPromotionConditions(this, data.conditions, data.rating, data.winSince, data.streakSince);
			conditionButton.setTag(R.id.USER_PROMOTE_CONDITIONS, condition);
		}

		avatarImage.setImageResource(AvatarResources.getIconResId(this, data.avatar));
		avatarImage.setTag(data.avatar);
		danView.setText(Utils.getDanName(this, data.dan, true));

		String unknownMark = "";
		int solvingInt = (int)data.solvingR;
		int solvingHiddenInt = (int)data.solvingHiddenR;
		String solvingString = "";

		// The solving rating is truncated and shown only when above zero, e.g. 1523.7 shows as
		// 1523, with the unknown mark added when the hidden solving value is positive.
		if (solvingInt > 0) {
			if (solvingHiddenInt > 0) {
				unknownMark = Utils.getUnknownMark();
			}

			solvingString = String.format("%s:%d%s", getString(R.string.solving_short), solvingInt, unknownMark);
		}

		String statsLine = Utils.formatStatsLine(this, data.rating, data.hiddenR, data.high) + " " + solvingString;
		ratingView.setText(statsLine);
		// upper is zero-based, so 0 shows rank 1; a negative value means not ranked.
		rankingView.setText(data.upper >= 0 ?
				getString(R.string.rankAmongFormat, data.upper + 1, data.among) :
				getString(R.string.not_ranked_inactive));
		winLossView.setText(getString(R.string.win_loss_format, data.win, data.loss, data.draw,
				Utils.formatWinRate(data.win, data.loss, data.draw)));
		// A negative streak is a losing streak, e.g. -3 is shown with the loss format as 3,
		// followed by the maximum streak in parentheses.
		streakView.setText(new StringBuilder().append(
				data.streak < 0 ?
						getString(R.string.streak_loss_format, -data.streak) :
						getString(R.string.streak_format, data.streak)).
				append("(").append(getString(R.string.max_streak, data.maxStreak)).append(")").toString());

		blackRecordView.setText("");
		whiteRecordView.setText("");
		String bestCastle = null, bestOpening = null;
		// The -1000 start lets the first record of each category win, as long as its rate is above
		// -1000.
		float bestCastleR = -1000, bestOpeningR = -1000;
		for (String srec : data.srecords) {
			// Each entry is category/color/rate/win/loss/draw; limit -1 keeps trailing empty
			// fields, and fewer than six fields or a non-numeric count throws.
			String[] result = srec.split("/", -1);
			String category = result[0], color = result[1];
			int rate = Integer.parseInt(result[2]);
			int win = Integer.parseInt(result[3]), loss = Integer.parseInt(result[4]), draw = Integer.parseInt(result[5]);
			int colornum = -1;
			// sente goes to the black view and gote to the white view; any other value skips the
			// side display.
			colornum = color.equals("sente") ? 0 : colornum;
			colornum = color.equals("gote") ? 1 : colornum;

			if (colornum != -1) {
				TextView view = colornum == 0 ? blackRecordView : whiteRecordView;
				view.setText("R" + rate + ", " +
						getString(R.string.win_loss_format, win, loss, draw,
								Utils.formatWinRate(win, loss, draw)));
			}
			// For kakoi and senkei rows the second field is stored and later passed as a castle or
			// opening name; strict greater-than keeps the first of equal rates.
			if (category.equals("kakoi") && rate > bestCastleR) {
				bestCastle = color;
				bestCastleR = rate;
			}
			if (category.equals("senkei") && rate > bestOpeningR) {
				bestOpening = color;
				bestOpeningR = rate;
			}
		}
		// With no kakoi row the text is emptied and onClickCastle then does nothing.
		if (bestCastle != null) {
			castleView.setText(GameTypeStrings.getCastleName(this, bestCastle) + " R" + (int)bestCastleR);
			castleArrow.setVisibility(View.VISIBLE);
		} else {
			castleView.setText("");
			castleArrow.setVisibility(View.INVISIBLE);
		}
		if (bestOpening != null) {
			openingView.setText(GameTypeStrings.getOpeningName(this, bestOpening) + " R" + (int)bestOpeningR);
			openingArrow.setVisibility(View.VISIBLE);
		} else {
			openingView.setText("");
			openingArrow.setVisibility(View.INVISIBLE);
		}

		// Starting empty makes game types without entries clear text left by an earlier load.
		Spanned shogiRecords = Utils.fromHtmlCompat("");
		Spanned goRecords = Utils.fromHtmlCompat("");
		Spanned tsuitateRecords = Utils.fromHtmlCompat("");
		Spanned chessRecords = Utils.fromHtmlCompat("");
		Spanned reversiRecords = Utils.fromHtmlCompat("");
		Spanned renjuRecords = Utils.fromHtmlCompat("");
		Spanned gammonRecords = Utils.fromHtmlCompat("");
		if (data.records != null) {
			List<Utils.NameRating> records = Utils.parseRankList(data.records);
			for (Utils.NameRating entry : records) {
				String gtype = entry.name;
				int rating = entry.rating;
				String gtypeName = Utils.getGameTypeName(this, gtype);
				if (gtypeName.length() > 0) gtypeName = "(" + gtypeName + ")";
				// Each entry becomes the rating in its rating color, then the game type name in
				// parentheses when it has one, then a space.
				Spanned recordStr = (Spanned) TextUtils.concat(Utils.fromHtmlCompat("<font color='" + Utils.getColorHex(Utils.getRatingColorName(rating)) + "'>" + rating + "</font>"), gtypeName, " ");
				// Entries are grouped by game type prefix; an entry matching no prefix is dropped.
				if (gtype.startsWith("shogi")) {
					shogiRecords = (Spanned) TextUtils.concat(shogiRecords, recordStr);
				} else if (gtype.startsWith("go")) {
					goRecords = (Spanned) TextUtils.concat(goRecords, recordStr);
				} else if (gtype.startsWith("tsuitate")) {
					tsuitateRecords = (Spanned) TextUtils.concat(tsuitateRecords, recordStr);
				} else if (gtype.startsWith("chess")) {
					chessRecords = (Spanned) TextUtils.concat(chessRecords, recordStr);
				} else if (gtype.startsWith("reversi")) {
					reversiRecords = (Spanned) TextUtils.concat(reversiRecords, recordStr);
				} else if (gtype.startsWith("renju")) {
					renjuRecords = (Spanned) TextUtils.concat(renjuRecords, recordStr);
				} else if (gtype.startsWith("gammon")) {
					gammonRecords = (Spanned) TextUtils.concat(gammonRecords, recordStr);
				}
			}
		}
		shogiRecordView.setText(shogiRecords);
		goRecordView.setText(goRecords);
		tsuitateRecordView.setText(tsuitateRecords);
		chessRecordView.setText(chessRecords);
		reversiRecordView.setText(reversiRecords);
		renjuRecordView.setText(renjuRecords);
		gammonRecordView.setText(gammonRecords);

		// Hidden in onCreate until the first data arrives, so empty views never show.
		contentLayout.setVisibility(View.VISIBLE); //Shows contentLayout and its children
	}

	/**
	 * Relies on onCreate adding buttons in GAME_TYPES order, so the child index equals the game
	 * type index; returns defValue when nothing is checked.
	 */
	private String selectedGtype(String defValue) {
		if (GameTypeStrings.GAME_TYPES.length < 2) return defValue;

		int childrenCount = gtypeGroup.getChildCount();
		for (int i = 0; i < childrenCount; i++) {
			RadioButton childButton = (RadioButton) gtypeGroup.getChildAt(i);
			if (childButton.isChecked()) {
				return GameTypeStrings.getGameTypeId(i);
			}
		}
		return defValue;
	}

	private String getProfileUserId() {
		return this.getIntent().getStringExtra("id");
	}

	private String getUserName() {
		return nameView.getText().toString();
	}

	private void loadUser(String gtype) {
		loadingDialog.show();
		Intent launchIntent = this.getIntent();
		String id = launchIntent.getStringExtra("id");
		String token = launchIntent.getStringExtra("token");
		// A null game type falls back to the launch intent's extra; the result arrives later
		// through onUpdate.
		if (gtype == null) {
			gtype = launchIntent.getStringExtra("gtype");
		}
		session.fetch(gtype, id, token);
	}

	public void onClickCondition(View v) {
		String condition = (String)conditionButton.getTag(R.id.USER_PROMOTE_CONDITIONS);
		if (condition != null) {
			Utils.showTitledMessage(this, R.string.promotion_requirements, condition);
		}
	}

	public void onClickTourn(View v) {
		Intent it = new Intent(this, CurrentTournActivity.class);
		String selectedGtype = selectedGtype("shogi");
		it.putExtra("gtype", selectedGtype);
		it.putExtra("userName", session.stats.name);
		startActivity(it);
	}

	public void onClickGtype(View v) {
		// A null default means nothing is reloaded when no button is checked.
		String selectedGtype = selectedGtype(null);
		if (selectedGtype != null) {
			loadUser(selectedGtype);
		}
	}

	public void onClickName(View v) {
		String url = (String) nameView.getTag(R.id.USER_URL);
		if (url != null) {
			Utils.showTitledMessage(this, 0, url);
		} else {
			String name = getUserName();
			if (name.equals(UserState.getInstance().userName)) {
				Utils.showMessage(this, R.string.update_your_profile);
			}
		}
	}

	public void onClickAvatar(View v) {
		String name = getUserName();
		if (name.equals(UserState.getInstance().userName)) {
			startActivity(new Intent(this, AvatarsListActivity.class));
		} else {
			// The avatar id was stored on the view as its tag by showUserData.
			String avatarId = (String) v.getTag();
			if (AvatarResources.isUserAvatar(avatarId)) {
				Intent intent = new Intent(this, AvatarDetailActivity.class);
				intent.putExtra("avatarId", (String) v.getTag());
				startActivity(intent);
			}
		}
	}

	/**
	 * session.stats comes from a shared singleton and may now hold another user than the one on
	 * screen. In that case it reloads and returns true so callers skip navigating with stale data.
	 */
	private boolean reloadIfNameChanged(String gtype) {
		final SessionManager.RecordData old = session.stats;
		String expected = getUserName();
		if (!old.name.equals(expected)) {
			loadUser(gtype);
			Utils.showMessage(this, R.string.needs_reload);
			return true;
		}
		return false;
	}

	/**
	 * The win line appears only while winSince is below the required wins; the streak and rating
	 * lines appear whenever their requirement is positive, joined by newlines, e.g. win 10 with
	 * winSince 4 and rating 1800 gives two lines.
	 */
	private static String buildPromotionConditions(Context context, SessionManager.Conditions c, float rating, int winSince, int streakSince) {
		if (c == null) return "";
		String result = "";
		if (c.win > 0) {
			if (winSince < c.win) {
				result += context.getString(R.string.condition_win, c.win, winSince);
			}
		}
		if (c.streak > 0) {
			if (!result.equals("")) {
				result += "\n";
			}
			result += context.getString(R.string.condition_streak, c.streak, streakSince);
		}
		if (c.rating > 0) {
			if (!result.equals("")) {
				result += "\n";
			}
			result += context.getString(R.string.condition_rating, c.rating);
		}
		return result;
	}

	private void selectGtype(String gtype) {
		// With a single game type, no button is checked.
		if (GameTypeStrings.GAME_TYPES.length < 2) return;

		int targetIndex = GameTypeStrings.indexOfGameType(gtype);
		RadioButton targetButton = (RadioButton) gtypeGroup.getChildAt(targetIndex);
		targetButton.setChecked(true);
	}

	private void setupAds() {
		adView = this.findViewById(R.id.adView);

		ViewGroup.LayoutParams lp = adView.getLayoutParams();
		// Sized to the smart banner height for this device before any ad loads.
		lp.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
		adView.setLayoutParams(lp);

		adView.setAdListener(new AdListener() {
			@Override public void onAdClicked() {
			}

			@Override public void onAdClosed() {
			}

			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdOpened() {
			}
		});

		AdConsent adConsent = new AdConsent(this);
		// An ad request is made only when consent defaults to personalized; otherwise the view
		// stays empty.
		if (adConsent.isDefaultPersonalized()) {
			adView.loadAd(adConsent.buildAdRequest());
		}
	}

	@Override
	public void onUpdate(SessionManager session) {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		String error = session.stats.error;
		if (error != null && error.length() > 0 && session.stats.id.equals(UserState.getInstance().userId)) {
			handleAuthError();
		} else {
			if (UserState.getInstance().isLoggedIn() && UserState.getInstance().userId.equals(session.stats.id)) {
				// Viewing one's own profile caches its avatar id in UserState.
				UserState.getInstance().saveAvatarId(session.stats.avatar);
			}
			showUserData();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_user);
		contentLayout = (ConstraintLayout) findViewById(R.id.content);
		contentLayout.setVisibility(View.INVISIBLE); //Hides contentLayout and its children
		nameView = (TextView) this.findViewById(R.id.name);
		avatarImage = (ImageView) this.findViewById(R.id.avatarImage);
		conditionButton = (Button) this.findViewById(R.id.button_condition);
		tournButton = (Button) this.findViewById(R.id.button_tourn);
		danView = (TextView) this.findViewById(R.id.dan);
		ratingView = (TextView) this.findViewById(R.id.rating);
		rankingView = (TextView) this.findViewById(R.id.ranking);
		winLossView = (TextView) this.findViewById(R.id.win_loss);
		streakView = (TextView) this.findViewById(R.id.streak);
		blackRecordView = (TextView) this.findViewById(R.id.black_record);
		whiteRecordView = (TextView) this.findViewById(R.id.white_record);
		castleView = (TextView) this.findViewById(R.id.fav_castle);
		castleArrow = (ImageView) this.findViewById(R.id.castle_arrow);
		openingView = (TextView) this.findViewById(R.id.fav_opening);
		openingArrow = (ImageView) this.findViewById(R.id.opening_arrow);
		shogiRecordView = (TextView) this.findViewById(R.id.shogi_record);
		goRecordView = (TextView) this.findViewById(R.id.go_record);
		tsuitateRecordView = (TextView) this.findViewById(R.id.tsuitate_record);
		chessRecordView = (TextView) this.findViewById(R.id.chess_record);
		reversiRecordView = (TextView) this.findViewById(R.id.reversi_record);
		renjuRecordView = (TextView) this.findViewById(R.id.renju_record);
		gammonRecordView = (TextView) this.findViewById(R.id.gammon_record);

		// Cancelable, so the user can dismiss it before onUpdate arrives.
		this.loadingDialog = new ProgressDialog(this, R.style.MyTheme);
		this.loadingDialog.setCancelable(true);
		this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.loadingDialog.setIndeterminate(true);

		// load parameter from arguments
		Intent launchIntent = this.getIntent();
		String gtype = launchIntent.getStringExtra("gtype");

		gtypeGroup = (RadioGroup) this.findViewById(R.id.segmented_gtype);

		profileImage = (ImageView) this.findViewById(R.id.profImage);
		Resources res = this.getResources();
		personDrawable = ResourcesCompat.getDrawable(res, R.drawable.person, null);
		personOutlineDrawable = ResourcesCompat.getDrawable(res, R.drawable.person_outline, null);

		session = SessionManager.getInstance();
		// onStart registers again only when onStop has cleared session, so the first start adds no
		// duplicate listener.
		session.addListener(this);

		setupAds();

		LayoutInflater inflater = this.getLayoutInflater();
		// Buttons are added in GAME_TYPES order, which selectedGtype and selectGtype depend on.
		for (int i = 0; i < GameTypeStrings.GAME_TYPES.length; i++) {
			RadioButton button = (RadioButton) inflater.inflate(R.layout.gtype_radiobutton, null, false);
			button.setText(GameTypeStrings.getGameTypeShortName(this, GameTypeStrings.GAME_TYPES[i]));
			gtypeGroup.addView(button);
		}

		// Checking the launch game type here lets the loadUser call in onStart fetch that type.
		selectGtype(gtype);
	}

	@Override
	public void onDestroy() {
		if (adView != null) { adView.destroy(); adView = null; }
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) { adView.pause(); }
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) { adView.resume(); }
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (session == null) {
			session = SessionManager.getInstance();
			session.addListener(this);
		}
		// Reloads on every start, using the launch game type when no game type is checked.
		loadUser(selectedGtype(null));
	}

	@Override
	protected void onStop() {
		// Detaching before nulling stops onUpdate from reaching a stopped activity; onStart
		// restores both.
		session.removeListener(this);
		session = null;
		if (loadingDialog != null) loadingDialog.dismiss();
		super.onStop();
	}

	public void onClickReport(View v) {
	}
}
