/*
 * Searches players by name prefix and lists the matching names, or the locally kept search
 * history. onClickSearch checks the typed prefix and hands it to SearchManager; results arrive
 * through onUpdate, which refills the list adapter. Tapping a name opens that player's page and
 * records the name in UserState's history. The SearchManager listener and the UserState reference
 * are obtained in onStart, and the listener is dropped in onStop, so the click handlers rely on
 * onStart having run.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.shogiquest.R;

import java.util.List;

public class SearchActivity extends BaseListActivity
	implements SearchManager.SearchListener {
	private SearchManager searchManager;
	private UserState session;

	private static class ResultViewHolder {
		TextView	nameView;
	}

	/**
	 * Adapter over plain name strings; each row's name view carries its name as a tag, which
	 * onClickPlayer reads back.
	 */
	private class SearchResultAdapter extends ArrayAdapter<String>
	{
		private int layoutResourceId;
		Context context;

		public SearchResultAdapter (Context context, int layoutRowId) {
			super(context, layoutRowId);
			this.context = context;
			this.layoutResourceId = layoutRowId;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			String text = getItem(position);
			ResultViewHolder holder = null;

			// A new row is inflated only when no recycled view is passed in; recycled rows reuse
			// the holder stored in their tag and skip findViewById.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResourceId, null);

				holder = new ResultViewHolder();
				holder.nameView = (TextView) row.findViewById(R.id.player_name);
				row.setTag(holder);
			}
			else {
				holder = (ResultViewHolder) row.getTag();
			}

			// Text size is 4% of the screen size in dip, truncated to an int: a size of 800 gives
			// 32.
			float screenSize = MainActivity.getScreenSize(context);
			holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					(int) (screenSize * 0.04));
			holder.nameView.setText(text);
			holder.nameView.setTag(text);

			return row;
		}
	}

	private SearchResultAdapter resultsAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		resultsAdapter = new SearchResultAdapter(this, R.layout.search_row);

		this.setListAdapter(resultsAdapter);
		this.getListView().setItemsCanFocus(true);
    }

	private void readIntentExtras() {
		Intent intent = getIntent();

		String category = intent.getStringExtra("category");
		String name = intent.getStringExtra("name");
	}

	@Override
	protected void onStart() {
		super.onStart();

		session = UserState.getInstance();

		searchManager = SearchManager.getInstance();
		searchManager.addListener(this);

		readIntentExtras();
	}

	@Override
	protected void onStop() {
		// Pairs with addListener in onStart: SearchManager keeps duplicates.
		searchManager.removeListener(this);
		super.onStop();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	/**
	 * Opens UserActivity for the given game type and user id.
	 */
	private void openUserPage(String gtype, String userId) {
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("gtype", gtype);
		intent.putExtra("id", userId);
		startActivity(intent);
	}


	/**
	 * Called when search results arrive.
	 */
	@Override
		public void onUpdate(SearchManager sm) {
			// Reads the manager's own field rather than the sm argument; a missing result or user
			// list leaves both the label and the list untouched.
			if (searchManager.result == null || searchManager.result.users == null) {
				return;
			}

			TextView tooManyText = (TextView) findViewById(R.id.toomany_label);
			SearchManager.UserRank[] users = searchManager.result.users;

			// For 1 to 9 results the label is not set here; it stays empty because onClickSearch
			// cleared it before the request.
			if (users.length == 0) {
				// Set label like "No matching players are found"
				tooManyText.setText(R.string.search_returned_0);
			}
			else if (users.length >= 10) {
				// Set label "more matching players exist"
				tooManyText.setText(R.string.search_returned_many);
			}

			resultsAdapter.clear();
			for (int j = 0; j < searchManager.result.users.length; j++) {
				resultsAdapter.add(searchManager.result.users[j].name);
			}
		}

	/**
	 * Called when "History" button clicked.
	 */
	public void onClickHistory(View v) {
		List<String> names = session.getSearchHistory();
		// A null history leaves the current list as it is; an empty one clears the list.
		if (names == null) {
			return;
		}
		resultsAdapter.clear();
		for (String name: names) {
			resultsAdapter.add(name);
		}
	}

	/**
	 * Called when a player is clicked.
	 */
	public void onClickPlayer(View v) {
		// The page is opened for game type "shogi" with the name lowercased as the user id, while
		// the history stores the name as shown.
		String name = (String) v.getTag();
		openUserPage("shogi", name.toLowerCase());

		// Add the selected player to search history.
		session.addSearchHistory(name);
	}

	/**
	 * Called when Search button clicked.
	 */
	public void onClickSearch(View v) {

		InputMethodManager imm = (InputMethodManager)
			getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),	InputMethodManager.HIDE_NOT_ALWAYS);

		TextView count = (TextView) findViewById(R.id.toomany_label);
		// Clearing the label first keeps an earlier search's message from staying beside the new
		// results.
		count.setText("");

		EditText editText = (EditText) findViewById(R.id.name_input);
		String prefix = editText.getText().toString().trim();

		// The trimmed prefix must be one or more letters, digits, underscores or colons; an empty
		// field or text such as "a-b" shows the input hint instead of searching.
		if (prefix.matches("[:_0-9a-zA-Z]+")) {
			searchManager.requestPrefix(prefix);
		}
		else {
			// unsupported character
			Utils.showMessage(this, R.string.input_prefix);
		}
	}
}
