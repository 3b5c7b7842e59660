/*
 * Shows one user's rating and win/loss/draw record for a game type as a list, with an overall row
 * followed by rows for each category. The figures come from the SessionManager instance, which is
 * obtained and subscribed to in onStart and released in onStop. loadRows rebuilds the rows from
 * its stats every time the activity starts. A banner ad is sized in onStart and loaded there when
 * consent allows; it is then paused, resumed and destroyed along with the activity.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDetailActivity extends BaseListActivity
implements SessionManager.RecordListener {
	/**
	 * Lists the row keys that are shown and their display order: the total first, then the side
	 * played, then the kind of opponent. A key that is not listed here is dropped.
	 */
	private static final Map<String, Integer> statKeyIds = Collections.unmodifiableMap(
			new HashMap<String, Integer>() {{
				this.put("total", 1);

				this.put("teban:sente", 2);
				this.put("teban:gote", 3);

				this.put("opp:human", 4);
				this.put("opp:strong", 5);
				this.put("opp:weak", 6);
				this.put("opp:cpu", 7);

			}});
	private TextView titleView;
	private SessionManager statsManager;
	private RecordAdapter rowAdapter;
	private AdView adView;

	private void setupAd() {
		AdView ad = (AdView) findViewById(R.id.adView);
		this.adView = ad;
		ViewGroup.LayoutParams params = ad.getLayoutParams();
		// The view's height is set to the smart-banner height in pixels for this screen before any
		// ad loads.
		params.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
		ad.setLayoutParams(params);
		AdConsent consent = new AdConsent(this);
		// No ad request is made unless the consent default is personalized.
		if (consent.isDefaultPersonalized()) {
			ad.loadAd(consent.buildAdRequest());
		}
	}

	private void loadRows() {
		SessionManager.RecordData ud = statsManager.stats;
		String gameType = ud.gtype;
		String title = getTitle(this, gameType, ud.name);
		titleView.setText(title);
		// The adapter is cleared first so that a later onStart does not add the rows a second
		// time.
		rowAdapter.clear();

		// srecord format: category/value/rating/win/loss/draw
		List<Row> rows = new ArrayList<Row>();
		rows.add(new Row("total", (int)ud.rating, ud.win, ud.loss, ud.draw));
		for (String srecord: statsManager.stats.srecords) {
			// Each record needs six parts, the last four being integers; for example,
			// "opp/cpu/1500/3/2/0" becomes key "opp:cpu" with rating 1500 and a 3-2-0 record.
			String[] record = srecord.split("/");
			String teban = record[0];
			String opp = record[1];
			int elo = Integer.parseInt(record[2]);
			int w = Integer.parseInt(record[3]);
			int l = Integer.parseInt(record[4]);
			int d = Integer.parseInt(record[5]);
			String k = teban + ":" + opp;
			if (statKeyIds.get(k) != null) {
				rows.add(new Row(k, elo, w, l, d));
			}
		}

		Collections.sort(rows, new Comparator<Row>() {
			@Override
			public int compare(Row lhs, Row rhs) {
				// Every row's key is in statKeyIds, so these lookups are never null, and ids 1 to
				// 7 give small differences that cannot overflow.
				return statKeyIds.get(lhs.key) - statKeyIds.get(rhs.key);
			}
		});

		for (Row row : rows) {
			rowAdapter.add(row);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		titleView = (TextView)findViewById(R.id.titleBar);
		rowAdapter = new RecordAdapter(this, R.layout.user_detail_row);
		setListAdapter(rowAdapter);
		ListView lv = getListView();
		lv.setItemsCanFocus(true);
	}


	@Override
	public void onDestroy() {
		com.google.android.gms.ads.AdView adView = this.adView;
		if (adView != null) {
			adView.destroy();
			this.adView = null;
		}
		super.onDestroy();
	}


	@Override
	public void onPause() {
		com.google.android.gms.ads.AdView adView = this.adView;
		if (adView != null) {
			adView.pause();
		}
        super.onPause();
	}


	@Override
	public void onResume() {
        super.onResume();
		com.google.android.gms.ads.AdView adView = this.adView;
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		statsManager = SessionManager.getInstance();
		statsManager.addListener(this);
		loadRows();
		setupAd();

	}

	@Override
	protected void onStop() {
		// Unregistering means the manager no longer holds this activity; statsManager stays null
		// until the next onStart.
		statsManager.removeListener(this);
		statsManager = null;
		super.onStop();
	}

	@Override
	public void onUpdate(SessionManager session) {
	}


	private class Row {
		String key;
		int rating;
		int win;
		int loss;
		int draw;

		Row(String k, int r, int w, int l, int d) {
			key = k;
			rating = r;
			win = w;
			loss = l;
			draw = d;
		}
	}

	private class RecordAdapter extends ArrayAdapter<Row> {
		int layoutResId;
		Context context;

		public RecordAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			this.context = context;
			this.layoutResId = layoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Row row = getItem(position);

			View v = null;

			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(layoutResId, null);
				holder = new ViewHolder();
				holder.key = (TextView)v.findViewById(R.id.key);
				holder.rating = (TextView)v.findViewById(R.id.rating);
				holder.winLoss = (TextView)v.findViewById(R.id.winloss);

				v.setTag(holder);
			}
			else {
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}
			holder.key.setText(getLabel(context, row.key));
			holder.rating.setText("" + row.rating);
			// Fills the format with wins, losses and draws, plus the win rate from
			// Utils.formatWinRate.
			String wl = getString(R.string.win_loss_format, row.win, row.loss, row.draw,
					Utils.formatWinRate(row.win, row.loss, row.draw));
			holder.winLoss.setText(wl);
			return v;
		}
	}

	private static class ViewHolder {
		TextView key;
		TextView rating;
		TextView winLoss;
	}

	private static String getLabel(Context context, String key) {
		// ':' becomes '_', so "opp:cpu" looks up the string "opp_cpu" and "total" looks up
		// "total"; when no such string exists, the raw key is shown.
		String resName = key.replace(':', '_');
		int strId = context.getResources().getIdentifier(resName, "string",
				context.getPackageName());
		if (strId == 0) {
			return key;
		}
		else {
			return context.getString(strId);
		}
	}

	private static String getTitle(Context context, String gameType, String user) {
		// The title format takes the user name and the game type's short name, which is "" for an
		// unknown type.
		return context.getString(R.string.user_detail_title_format, user,
				GameTypeStrings.getGameTypeShortName(context, gameType));
	}


}
