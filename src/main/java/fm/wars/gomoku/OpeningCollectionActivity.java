/*
 * Lists shogi openings or castles, each row with a description and buttons for rankings and recent
 * games. The radio group picks the list; onCheckedChanged calls populateList, which fills the
 * adapter with "senkei:<name>" or "kakoi:<name>" keys. RowAdapter.getView splits each key on ':'
 * to choose the description lookup and tags both buttons with the full key. onClickRanking and
 * onClickGames read that tag back to build their intents. The activity observes UserState between
 * onStart and onStop, but every callback is empty.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import fm.wars.shogiquest.R;

public class OpeningCollectionActivity extends BaseListActivity
implements UserState.StateListener, RadioGroup.OnCheckedChangeListener
{
	/**
	 * Array order is display order; each entry becomes a "senkei:<name>" key.
	 */
	final String openingNames[] = {
		"aigakari", "yagura", "yagura_37gin", "yagura_waki", "yagura_morishita", "yagura_35fu", "yagura_akutsu", "yagura_nakabisha", 
		"yokofu", "yokofutorase", "yokofu_33kaku", "yokofu_85hi",
		"aiyokofu", "yokofu_45kaku", "yokofu_33kei", "yokofu_23fu",
		"kakugawari", "kakugawari_ittezon", "kakugawari_koshikake", "kakugawari_hayakuri", "kakugawari_bogin",
		"shiken", "shiken_kakukoukan", "sanken", "hayaishida", "sanken_2teme", "nakabisha", "gokigen", "goki_chokyusen", "taichosoku_sugai",
		"mukai", "direct_mukai", "mukai_sakata", "legspe",
		"aifuri", "aisanken", "ainakabisha",
		"taifuri", "taifuri_kyusen", "taifuri_jikyusen", "chosoku37gin", "taigoki_chokyusen", "maruyama_vaccine", "maruyama_vaccine_sato",
		"sujichigai", "migigyoku", "kakutofu",
		"pacman", "migishiken", "ureshino",
	};

	/**
	 * Each entry becomes a "kakoi:<name>" key, shown in this order.
	 */
	final String castleNames[] = {
		"kani", "yagura", "gin_yagura", "katayagura", "hekomiyagura", "hishiyagura", "yagura_anaguma", "ichigo",
		"nakazumai", "nakahara", "mino", "takamino", "ginkan", "diamond", "hirame", "ginkan_anaguma",
		"kinmuso", "funa", "tensyukaku", "tensyukaku_4mai", "masuda_mino",
		"ibiana", "furiana", "matsuo_anaguma",
		"big4",
		"millenium",
		"hakoiri", "ahiru", "gangi"
	};

	/**
	 * Caches a row's child views on the row itself so recycled rows skip the findViewById lookups.
	 */
	private static class RowHolder {
		TextView nameView;
		TextView descriptionView;
		Button rankingButton;
		Button gamesButton;
	}

	/**
	 * Items are the full key strings; getView turns each into a labelled row.
	 */
	private class RowAdapter extends ArrayAdapter<String> {
		Context context;
		private int layoutRes;

		public RowAdapter(Context context, int layoutRes) {
			super(context, layoutRes);

			this.context = context;
			this.layoutRes = layoutRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String key = getItem(position);

			// "senkei:yagura" splits into ["senkei", "yagura"]; names contain underscores but no
			// colon, so there are always two parts.
			String[] split = key.split(":");

			RowHolder holder;
			// Sizing is applied only when a row is first inflated; a recycled row keeps its sizes
			// and its holder comes back from the tag.
			if (convertView == null) {
				LayoutInflater inflater = ((LayoutInflater)
						getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
				convertView = inflater.inflate(layoutRes, null);

				holder = new RowHolder();

				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				holder.descriptionView = (TextView)convertView.findViewById(R.id.description);
				holder.rankingButton = (Button)convertView.findViewById(R.id.button_ranking);
				holder.gamesButton = (Button)convertView.findViewById(R.id.button_games);

				// Text sizes are fractions of this value, truncated to whole dip: 3.5% for the
				// name and 2.5% for the rest, so 800 gives 28 and 20.
				float textSize = MainActivity.getScreenSize(context);

				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						(int)(textSize * 0.035));

				// The description width is set to 90% of the screen width.
				ViewGroup.LayoutParams params = holder.descriptionView.getLayoutParams();
				int screenWidth = MainActivity.getScreenWidth(context);
				params.width = (int)(screenWidth * 0.9);
				holder.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(textSize * 0.025));

				holder.rankingButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(textSize * 0.025));
				holder.gamesButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int)(textSize * 0.025));

				// Both button heights are 5% of the screen height, so 1920 gives 96.
				int screenHeight = MainActivity.getScreenHeight(context);

				params = holder.rankingButton.getLayoutParams();
				params.height = (int)(screenHeight * 0.05);

				params = holder.gamesButton.getLayoutParams();
				params.height = (int)(screenHeight * 0.05);

				convertView.setTag(holder);
			} else {
				holder = (RowHolder)convertView.getTag();
			}

			// The label uses the whole key, while the description depends on the category:
			// "senkei" uses the opening text and any other category uses the castle text.
			holder.nameView.setText(GameTypeStrings.getLabelByKey(context, key));
			holder.descriptionView.setText(
					split[0].equals("senkei") ?
							GameTypeStrings.getOpeningDescription(context, split[1])
					:
					GameTypeStrings.getCastleDescription(context, split[1])
					);

			// The tags are reset on every call because recycled rows may have held another key;
			// the shared click handlers depend on them.
			holder.rankingButton.setTag(key);
			holder.gamesButton.setTag(key);

			return convertView;
		}
	}
	private RowAdapter rowAdapter;

	private RadioGroup castleGroup;

	private UserState openingDatabase;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opening_collection);

		// The adapter starts empty; the radio check below fills it.
		rowAdapter = new RowAdapter(this, R.layout.opening_collection_row);
		setListAdapter(rowAdapter);

		castleGroup = (RadioGroup)findViewById(R.id.opening_castle);
		castleGroup.setOnCheckedChangeListener(this);
		// The listener is attached before this call so that a selection change made by it reaches
		// onCheckedChanged.
		castleGroup.check(R.id.radiobutton_openings);
	}

	// Items are keys of the form "senkei:<name>" or "kakoi:<name>"
	private void populateList(boolean openings)
	{
		// Clearing first means switching tabs replaces the list rather than appending to it.
		rowAdapter.clear();

		for (String nm : openings ? openingNames : castleNames) {
			rowAdapter.add(new StringBuilder().append(openings ? "senkei" : "kakoi").append(":").append(nm).toString());
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves the list unchanged.
		if (checkedId == R.id.radiobutton_openings) {
			populateList(true);
		} else if (checkedId == R.id.radiobutton_castles) {
			populateList(false);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Registered for the visible lifetime and removed in onStop.
		openingDatabase = UserState.getInstance();
		openingDatabase.addObserver(this);
	}

	@Override
	protected void onStop()
	{
		openingDatabase.removeObserver(this);
		super.onStop();
	}

	/**
	 * Every UserState callback is empty, so state changes do not alter the list.
	 */
	@Override
	public void onAccountChanged(UserState db) {
	}

	@Override
	public void onRecordsChanged(UserState db) {
	}

	@Override
	public void onStatsChanged(UserState db) {
	}

	@Override
	public void onProfileChanged(UserState db) {
	}

    @Override
    public void onLoginFailed(UserState db, String msg) {
    }

    @Override
    public void onRegisterFailed(UserState db, String msg) {
    }

    @Override
    public void onAccountError(UserState db, String msg) {
    }

    @Override
    public void onPlayedNumChanged(UserState db) {
    }

    @Override
    public void onConfigChanged(UserState db) {
    }

    /**
     * The full key, for example "kakoi:mino", is passed as the "attr" extra.
     */
    public void onClickGames(View view) {
		String attr = (String)view.getTag();
		Intent intent = new Intent(this,  RecentGamesActivity.class);
		intent.putExtra("attr",  attr);
		startActivity(intent);
    }

    /**
     * The key is split into category and name, for example "senkei:yagura" becomes category
     * "senkei" and name "yagura"; the game type is always "shogi10".
     */
    public void onClickRanking(View view) {
		String key = (String)view.getTag();
		String[] split = key.split(":");

		Intent intent = new Intent(this, RankingActivity.class);
		intent.putExtra("gtype",  "shogi10");
		intent.putExtra("category",  split[0]);
		intent.putExtra("name", split[1]);
		startActivity(intent);
    }
}
