/*
 * Shows one tournament and lets the logged-in user join it. Each onStart subscribes this screen to
 * the shared TournamentManager and asks for the tournament by id. Answers come back through
 * onUpdated or onRefreshed, and both pass the tournament to show, which ignores any other id.
 * Joining sends the same request with the user's name, so the reply that lists the user hides the
 * join button.
 */
package fm.wars.gomoku;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.shogiquest.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * One tournament (extra "id"): its title, owner, period and rating range, its players ranked by
 * score, and the user's registration.
 */
public class TournActivity extends SessionActivity implements TournamentManager.TournamentListener {
  /**
   * Fetched in onStart and unsubscribed in onStop, so manager updates reach this screen only while
   * it is started.
   */
  private TournamentManager manager;
  private String id;
  private ArrayAdapter<String> players;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tourn);
    id = getIntent().getStringExtra("id");
    players = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    ((ListView) findViewById(R.id.players_list)).setAdapter(players);
  }

  @Override
  protected void onStart() {
    super.onStart();
    manager = TournamentManager.getInstance();
    manager.addListener(this);
    // A null user name only asks for the tournament's state; onClickJoin makes the same call with
    // the user's name.
    manager.requestTournament(id, 0, null);
  }

  @Override
  protected void onStop() {
    manager.removeListener(this);
    super.onStop();
  }

  public void onClickJoin(View view) {
    if (!sessionManager.isLoggedIn()) {
      // When logged out, the log-in screen opens and nothing is sent to the manager, so the user
      // must tap join again afterwards.
      startActivity(new android.content.Intent(this, QuestAuth.class));
      return;
    }
    manager.requestTournament(id, 0, sessionManager.userName);
  }

  private void show(TournamentManager.Tournament t) {
    // The manager is shared, so an update for a different tournament id is dropped here.
    if (t == null || !id.equals(t.id)) return;
    TextView error = (TextView) findViewById(R.id.error_label);
    error.setText(t.error == null ? "" : Utils.formatTournamentError(this, t.error));
    // A reply with an error but no name shows only the error and leaves the other labels as they
    // were.
    if (t.name == null) return;
    ((TextView) findViewById(R.id.title_label)).setText(Utils.formatTournamentTitle(this, t.name, t.gtype));
    ((TextView) findViewById(R.id.owner_label)).setText(Utils.formatOfficialName(this, t.owner));
    DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    ((TextView) findViewById(R.id.period_label)).setText(
        format.format(new Date(t.start * 1000)) + " - " + format.format(new Date(t.end * 1000)));
    ((TextView) findViewById(R.id.range_label)).setText(Utils.formatRankRange(t.minR, t.maxR, "R"));
    players.clear();
    boolean registered = false;
    if (t.users != null) {
      for (int i = 0; i < t.users.length; i++) {
        // "name/points/win/loss/draw"
        String[] u = t.users[i].split("/");
        // The rank comes only from the array index, so players are listed in the order the manager
        // sends. An entry with fewer than five parts throws ArrayIndexOutOfBoundsException, and a
        // count that is not a number throws NumberFormatException.
        players.add((i + 1) + ". " + u[0] + "  " + u[1] + "  "
            + getString(R.string.win_loss_format, Integer.parseInt(u[2]), Integer.parseInt(u[3]),
                Integer.parseInt(u[4]), Utils.formatWinRate(Integer.parseInt(u[2]), Integer.parseInt(u[3]), Integer.parseInt(u[4]))));
        // The match is an exact name comparison. One match anywhere in the list hides the join
        // button.
        registered |= u[0].equals(sessionManager.userName);
      }
    }
    ((Button) findViewById(R.id.join_button)).setVisibility(registered ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onUpdated(TournamentManager manager, TournamentManager.Tournament tournament) {
    show(tournament);
  }

  @Override
  public void onRefreshed(TournamentManager manager) {
    show(manager.tournament);
  }
}
