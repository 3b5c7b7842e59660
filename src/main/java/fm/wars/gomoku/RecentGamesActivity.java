/*
 * Loads finished games through the shared GameStatusManager and shows one row per game line in its
 * status. onStart registers and sends a request: by attribute when the attr extra is present,
 * otherwise by game type and player id. onStatusUpdated rebuilds the rows and onStop unregisters.
 * The games list mirrors the rows so a tap opens the matching game.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.shogiquest.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Finished games: a player's recent games of one game type (extras "gtype", "id", "name"), or the
 * games of an opening or castle (extra "attr", "category:name"). A row opens the game for review.
 */
public class RecentGamesActivity extends BaseActivity implements GameStatusManager.GameStatusListener {
  private final List<GameStatusManager.GameDetails> games = new ArrayList<>();
  private ArrayAdapter<String> rows;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recent_games);
    String name = getIntent().getStringExtra("name");
    String attr = getIntent().getStringExtra("attr");
    ((TextView) findViewById(R.id.title_label)).setText(attr != null ? attr : name);
    rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ListView list = (ListView) findViewById(R.id.games_list);
    list.setAdapter(rows);
    list.setOnItemClickListener((parent, view, position, id) -> {
      GameStatusManager.GameDetails game = games.get(position);
      Intent intent = new Intent(this, GameActivity.class);
      intent.putExtra("gtype", game.gtype);
      intent.putExtra("id", game.id);
      startActivity(intent);
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    GameStatusManager manager = GameStatusManager.getInstance();
    manager.addListener(this);
    String attr = getIntent().getStringExtra("attr");
    // attr takes precedence: when it is set, the gtype and id extras are not used.
    if (attr != null) {
      manager.requestByAttribute(attr);
    } else {
      manager.loadGameStatus(getIntent().getStringExtra("gtype"), getIntent().getStringExtra("id"));
    }
  }

  @Override
  protected void onStop() {
    GameStatusManager.getInstance().removeListener(this);
    super.onStop();
  }

  @Override
  public void onStatusUpdated(GameStatusManager manager) {
    games.clear();
    rows.clear();
    // Both lists are cleared before this check, so a status without games leaves the screen empty.
    if (manager.status == null || manager.status.games == null) return;
    for (String line : manager.status.games) {
      GameStatusManager.GameDetails g = new GameStatusManager.GameDetails(line);
      games.add(g);
      // The (int) casts drop the fractional part of each rating.
      rows.add(g.name0 + " (" + (int) g.rating0 + ") - " + g.name1 + " (" + (int) g.rating1 + ")  "
          + g.length + "  " + GameTypeStrings.getResultReason(this, g.finalStatus));
    }
  }
}
