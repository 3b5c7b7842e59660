/*
 * Shows one page of a ranking from the shared SearchManager. onStart registers and requests the
 * current page, the prev and next buttons request the neighbouring pages, and onUpdate rebuilds
 * the rows and the button states from the manager's result. The users array stays aligned with the
 * rows, so a tap opens the matching player's profile.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.shogiquest.R;

/**
 * A game type's ranking (extra "gtype"), or the ranking of one opening or castle in it (extras
 * "category" and "name"), a page at a time; a row opens that player's profile.
 */
public class RankingActivity extends BaseActivity implements SearchManager.SearchListener {
  private SearchManager search;
  private ArrayAdapter<String> rows;
  private SearchManager.UserRank[] users = new SearchManager.UserRank[0];
  private String gtype, category, name;
  /**
   * Starts at 0 and changes only when a result arrives, so returning to the screen requests the
   * page last shown.
   */
  private int page;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ranking);
    gtype = getIntent().getStringExtra("gtype");
    category = getIntent().getStringExtra("category");
    name = getIntent().getStringExtra("name");
    ((TextView) findViewById(R.id.title_label)).setText(category == null
        ? GameTypeStrings.getGameTypeLongName(this, gtype)
        : GameTypeStrings.getOpeningOrCastleName(this, category, name));
    rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView list = (ListView) findViewById(R.id.ranking_list);
    list.setAdapter(rows);
    list.setOnItemClickListener((parent, view, position, id) -> {
      Intent intent = new Intent(this, UserActivity.class);
      intent.putExtra("gtype", gtype);
      intent.putExtra("id", users[position].name.toLowerCase()); // a player's id is the lowercased name
      startActivity(intent);
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    search = SearchManager.getInstance();
    search.addListener(this);
    search.search(gtype, category, name, page);
  }

  @Override
  protected void onStop() {
    search.removeListener(this);
    super.onStop();
  }

  public void onClickPrev(View view) {
    // The page changes only when the reply arrives; the prev button is disabled on page 0.
    search.search(gtype, category, name, page - 1);
  }

  public void onClickNext(View view) {
    search.search(gtype, category, name, page + 1);
  }

  @Override
  public void onUpdate(SearchManager manager) {
    SearchManager.SearchResult result = manager.result;
    // The manager is shared, so a result for another game type is ignored; with a null result or
    // null users, the old rows stay.
    if (result == null || result.users == null || !gtype.equals(result.gtype)) return;
    page = result.page;
    users = result.users;
    rows.clear();
    for (int i = 0; i < users.length; i++) {
      // Numbering continues across pages: with start 20, the rows read 21, 22 and so on.
      rows.add((result.start + i + 1) + ". " + users[i].name + "  " + (int) users[i].rating);
    }
    findViewById(R.id.prev_button).setEnabled(page > 0);
    // Example: start 20 with 20 users and total 45 gives 40 < 45, so next stays enabled.
    findViewById(R.id.next_button).setEnabled(result.start + users.length < result.total);
  }
}
