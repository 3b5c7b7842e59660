/*
 * Lists the records the session returns for the category extra, one row per record: the localized
 * name, the rating, and the win/loss/draw record with its win rate. The title combines the
 * player's name and the number of records. Everything is built once in onCreate from data already
 * held by the session; nothing is requested.
 */
package fm.wars.gomoku;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.shogiquest.R;

/**
 * The loaded player's castles (extra category "kakoi") or openings ("senkei"), best rated first,
 * with the rating and record of each.
 */
public class KakoiListActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ranking);
    // The shared ranking layout's prev and next buttons are hidden because this list is shown
    // whole, not paged.
    findViewById(R.id.prev_button).setVisibility(android.view.View.GONE);
    findViewById(R.id.next_button).setVisibility(android.view.View.GONE);
    String category = getIntent().getStringExtra("category");
    SessionManager session = SessionManager.getInstance();
    String[] records = session.getSortedRecords(category);
    ArrayAdapter<String> rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    for (String record : records) {
      // category/name/rating/win/loss/draw
      String[] r = record.split("/");
      // Each record needs at least six slash-separated fields, with numbers in the fourth to
      // sixth; otherwise the index or parseInt throws and onCreate fails.
      int win = Integer.parseInt(r[3]), loss = Integer.parseInt(r[4]), draw = Integer.parseInt(r[5]);
      rows.add(GameTypeStrings.getOpeningOrCastleName(this, category, r[1]) + "  R" + r[2] + "  "
          + getString(R.string.win_loss_format, win, loss, draw, Utils.formatWinRate(win, loss, draw)));
    }
    ((ListView) findViewById(R.id.ranking_list)).setAdapter(rows);
    // Falls back to an empty name when no stats are loaded.
    String name = session.stats == null ? "" : session.stats.name;
    ((TextView) findViewById(R.id.title_label)).setText(
        GameTypeStrings.getListTitle(this, category, name, records.length));
  }
}
