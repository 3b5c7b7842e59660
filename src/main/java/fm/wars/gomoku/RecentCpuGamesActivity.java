/*
 * Lists the saved games against the computer from UserState, each with the opponent's name, the
 * move count and the result reason of the final move, and opens a tapped game by its index.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fm.wars.shogiquest.R;

/** The saved games against the computer, newest first; a row replays that game. */
public class RecentCpuGamesActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recent_games);
    UserState state = UserState.getInstance();
    // The state is initialized here before getCpuGames is read.
    state.init(this);
    ArrayAdapter<String> rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    for (GameManager.Game game : state.getCpuGames()) {
      // Shows whichever player does not have the id [you].
      String opponent = "[you]".equals(game.players[0].id) ? game.players[1].name : game.players[0].name;
      rows.add(opponent + "  " + game.position.moves.length + "  "
          + GameTypeStrings.getResultReason(this, game.position.moves[game.position.moves.length - 1].s));
    }
    ListView list = (ListView) findViewById(R.id.games_list);
    list.setAdapter(rows);
    list.setOnItemClickListener((parent, view, position, id) -> {
      Intent intent = new Intent(this, GameActivity.class);
      // The row position doubles as the index into the list getCpuGames returned.
      intent.putExtra("cpuGameIndex", position);
      startActivity(intent);
    });
  }
}
