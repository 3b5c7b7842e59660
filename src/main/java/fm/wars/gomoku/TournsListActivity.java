/*
 * Lists the ongoing tournaments of one game type in the recent-games layout, one row per
 * tournament. onStart subscribes to the shared TournamentListManager and requests the list. Each
 * onListUpdated replaces tourns and rebuilds the rows in the same order, so the position of a
 * tapped row indexes straight into tourns.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.shogiquest.R;

/** The ongoing tournaments of a game type (extra "gtype"); a row opens that tournament. */
public class TournsListActivity extends BaseActivity implements TournamentListManager.TournamentListListener {
  /**
   * Starts empty, and is never null, so the click handler always has an array to index. It stays
   * parallel to rows.
   */
  private TournamentManager.Tournament[] tourns = new TournamentManager.Tournament[0];
  private ArrayAdapter<String> rows;
  private String gtype;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recent_games);
    gtype = getIntent().getStringExtra("gtype");
    ((TextView) findViewById(R.id.title_label)).setText(GameTypeStrings.getGameTypeLongName(this, gtype));
    rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView list = (ListView) findViewById(R.id.games_list);
    list.setAdapter(rows);
    list.setOnItemClickListener((parent, view, position, id) -> {
      Intent intent = new Intent(this, TournActivity.class);
      // position matches tourns because onListUpdated rebuilds tourns and rows together.
      intent.putExtra("id", tourns[position].id);
      startActivity(intent);
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    TournamentListManager.getInstance().addListener(this);
    TournamentListManager.getInstance().requestList(gtype);
  }

  @Override
  protected void onStop() {
    TournamentListManager.getInstance().removeListener(this);
    super.onStop();
  }

  @Override
  public void onListUpdated(TournamentListManager manager) {
    // A null array from the manager is treated as no tournaments, which keeps tourns non-null.
    tourns = manager.list.tourns == null ? new TournamentManager.Tournament[0] : manager.list.tourns;
    rows.clear();
    for (TournamentManager.Tournament t : tourns) {
      // Each row shows the title, then the owner and t.n in parentheses.
      rows.add(Utils.formatTournamentTitle(this, t.name, t.gtype) + "  (" + Utils.formatOfficialName(this, t.owner)
          + ", " + t.n + ")");
    }
  }
}
