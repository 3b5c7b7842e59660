/*
 * Each test starts a server that holds only Alice's account and signs the app in as her. The main
 * test walks the screens as a user would: the current-tournament screen starts the create screen,
 * and the new tournament is listed, opened and joined; a fresh current-tournament screen then
 * shows it. Each next screen is built by hand from the intent its predecessor started. The second
 * test checks the text formatters on their own.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fm.wars.shogiquest.R;
import standin.GameServer;

/** Creating a tournament, finding it, registering, and seeing it as the user's latest. */
@RunWith(RobolectricTestRunner.class)
public class TournamentsTest {
  GameServer server;

  @Before
  public void start() throws Exception {
    server = Loopback.startServer();
    server.addPlayer("alice", "Alice", "t");
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    UserState.getInstance().setAccount("alice", "Alice", "t", true);
  }

  @After
  public void stop() throws Exception {
    Loopback.stop(server);
  }

  /**
   * A new activity is built on each call, so each call shows the server's state at that moment,
   * not what an earlier screen loaded.
   */
  static CurrentTournActivity latest() {
    return Robolectric.buildActivity(CurrentTournActivity.class,
        new Intent().putExtra("gtype", "shogi").putExtra("userName", "Alice")).setup().get();
  }

  @Test
  public void aTournamentIsCreatedListedJoinedAndShownAsTheLatest() {
    CurrentTournActivity current = latest();
    // With no tournament yet, the name label holds the not-in-tournament text and the create
    // button is enabled.
    Loopback.waitFor(() -> current.getString(R.string.not_in_tournament).equals(OnlineGameTest.text(current, R.id.name)));
    assertTrue(current.findViewById(R.id.create_button).isEnabled());
    current.onClickCreate(null);
    TournCreateActivity create = Robolectric.buildActivity(TournCreateActivity.class,
        shadowOf(current).getNextStartedActivity()).setup().get();
    ((EditText) create.findViewById(R.id.name_input)).setText("Spring cup");
    ((EditText) create.findViewById(R.id.start_input)).setText("0");
    ((EditText) create.findViewById(R.id.duration_input)).setText("60");
    create.onClickCreate(null);
    // Creation goes through the server, so the test waits for the create screen to start its next
    // activity. That intent carries "t1", the first id on this fresh server.
    Loopback.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
    assertEquals("t1", shadowOf(create).getNextStartedActivity().getStringExtra("id"));

    current.onClickOngoing(null);
    TournsListActivity list = Robolectric.buildActivity(TournsListActivity.class,
        shadowOf(current).getNextStartedActivity()).setup().get();
    ListView rows = list.findViewById(R.id.games_list);
    Loopback.waitFor(() -> rows.getAdapter().getCount() == 1);
    assertEquals("Spring cup  (Alice, 0)", rows.getAdapter().getItem(0));
    shadowOf(rows).performItemClick(0);
    TournActivity tourn = Robolectric.buildActivity(TournActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    Loopback.waitFor(() -> "Spring cup".equals(OnlineGameTest.text(tourn, R.id.title_label)));
    tourn.onClickJoin(null);
    ListView players = tourn.findViewById(R.id.players_list);
    Loopback.waitFor(() -> players.getAdapter().getCount() == 1);
    // Alice is rank 1 with 0 points; only the start of the row is checked.
    assertTrue(players.getAdapter().getItem(0).toString().startsWith("1. Alice  0"));
    assertEquals(View.GONE, tourn.findViewById(R.id.join_button).getVisibility());
    // Hiding the button does not stop a direct call, so the server's already-joined error must
    // reach the error label.
    tourn.onClickJoin(null); // again: refused
    Loopback.waitFor(() -> tourn.getString(R.string.tournament_error_already).equals(OnlineGameTest.text(tourn, R.id.error_label)));

    CurrentTournActivity again = latest();
    Loopback.waitFor(() -> "Spring cup".equals(OnlineGameTest.text(again, R.id.name)));
    assertEquals("Position 1 of 1", OnlineGameTest.text(again, R.id.position));
    // Sixty minutes from a start of 0, read a few seconds later, give "Ends in 0:59:5x"; only the
    // prefix is checked, so the passing seconds don't matter.
    assertTrue(OnlineGameTest.text(again, R.id.schedule).startsWith("Ends in 0:59:5"));
    // Now that Alice is in a tournament, the create button is disabled.
    assertTrue(!again.findViewById(R.id.create_button).isEnabled());
  }

  @Test
  public void tournamentNamesErrorsAndRangesAreWordedForTheUser() {
    Context c = RuntimeEnvironment.getApplication();
    // Names starting with ":official" are worded from resources and keep their number; other names
    // pass through unchanged.
    assertEquals("5 min weekly 3", Utils.formatTournamentTitle(c, ":official_3", "shogi"));
    assertEquals("Spring cup", Utils.formatTournamentTitle(c, "Spring cup", "shogi"));
    assertEquals("Weekly 12", Utils.formatTournamentName(c, ":official_12"));
    assertEquals(c.getString(R.string.tournament_official_name), Utils.formatOfficialName(c, ":official"));
    assertEquals(c.getString(R.string.tournament_error_ended), Utils.formatTournamentError(c, "ended"));
    // An error key that has no wording comes back as it is.
    assertEquals("odd", Utils.formatTournamentError(c, "odd"));
    // A bound of 0 counts as none: a lower bound alone gives "low<R", an upper bound alone gives
    // "R<high", and neither gives an empty string.
    assertEquals("1500<R", Utils.formatRankRange(1500, 0, "R"));
    assertEquals("R<1800", Utils.formatRankRange(0, 1800, "R"));
    assertEquals("", Utils.formatRankRange(0, 0, "R"));
    // 3725 seconds are 1 h, 2 min and 5 s; minutes and seconds always take two digits.
    assertEquals("1:02:05", Utils.formatDuration(3725));
  }
}
