/*
 * Checks the profile, avatar, player search and ranking screens against a local GameServer reached
 * over loopback, with three registered players. Setup plays one short game between alice and bob
 * over two RawClient sockets, so alice has one win and her profile has a record to show. Each test
 * builds activities with Robolectric and polls with Loopback.waitFor, because server replies
 * arrive on other threads. An intent started by one screen is taken from its shadow and used to
 * build the next screen. The server is stopped after every test.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import fm.wars.shogiquest.R;
import standin.GameServer;

/** Profiles, avatars, search and rankings, with players on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
  /**
   * A fresh server per test, so players and games never carry over between tests.
   */
  GameServer server;

  @Before
  public void start() throws Exception {
    server = Loopback.startServer();
    // Ids are the lowercased names, all with token "t"; later assertions count on exactly these
    // three players, or on these plus the ones a test adds.
    for (String name : new String[] {"Alice", "Albert", "Bob"}) server.addPlayer(name.toLowerCase(), name, "t");
    // UserState must be initialised before any activity reads the account from it.
    UserState.getInstance().init(RuntimeEnvironment.getApplication());
    // a game Bob resigns
    try (RawClient alice = new RawClient(); RawClient bob = new RawClient()) {
      alice.send("MlDk9", OnlineGameTest.map("gtype", "shogi", "userId", "alice", "token", "t", "phrase", ""));
      // Alice waits for her own MlDk9 reply before bob sends his, so the order in which the two
      // join is fixed.
      alice.next("MlDk9");
      bob.send("MlDk9", OnlineGameTest.map("gtype", "shogi", "userId", "bob", "token", "t", "phrase", ""));
      // Only the second player's reply is read for the game id, which both clients then use.
      String id = bob.next("MlDk9").get("id").getAsString();
      bob.send("MI0A", OnlineGameTest.map("game_id", id, "player_id", "alice", "ply", 0, "m", "7776FU", "t", 1));
      // Alice plays the first move, 7776FU at ply 0.
      alice.send("MI0A", OnlineGameTest.map("game_id", id, "player_id", "alice", "ply", 0, "m", "7776FU", "t", 1));
      // Bob waits for a game push holding one move, so the first move is known to be applied
      // before he resigns at ply 1.
      bob.nextGame(1);
      // The resignation goes in the "s" field, where a move would use "m".
      bob.send("MI0A", OnlineGameTest.map("game_id", id, "player_id", "bob", "ply", 1, "s", "LOSE:RESIGN", "t", 1));
      // Both clients drain their pushes before the try block closes their sockets; bob waits for
      // two entries, the move and the resignation.
      alice.next("game");
      bob.nextGame(2);
    }
  }

  @After
  public void stop() throws Exception {
    Loopback.stop(server);
  }

  /**
   * Opens a profile and returns it once it is loaded; the wait checks the id because
   * SessionManager.stats is a shared singleton that may still hold an earlier profile.
   */
  static UserActivity profile(String id) {
    UserActivity user = Robolectric.buildActivity(UserActivity.class,
        new Intent().putExtra("gtype", "shogi").putExtra("id", id).putExtra("token", "t")).setup().get();
    // Stats stay null until the first fetch completes, hence the null check before reading its id.
    Loopback.waitFor(() -> id.equals(SessionManager.getInstance().stats == null ? null : SessionManager.getInstance().stats.id)
        && OnlineGameTest.text(user, R.id.name).length() > 0);
    return user;
  }

  @Test
  public void aProfileShowsTheRecordAndSwitchesGameType() {
    // Logged in as bob while viewing alice's profile.
    UserState.getInstance().setAccount("bob", "Bob", "t", true);
    UserActivity user = profile("alice");
    assertEquals("Alice", OnlineGameTest.text(user, R.id.name));
    // One win over one game gives the rate 1.000.
    assertEquals("1 W 0 L 0 D (1.000)", OnlineGameTest.text(user, R.id.win_loss));
    assertEquals("Rank 1 of 2", OnlineGameTest.text(user, R.id.ranking)); // among the players of that game type
    // The first-move record starts with R1516, the rating alice holds after her win.
    assertTrue(OnlineGameTest.text(user, R.id.black_record).startsWith("R1516"));
    // The condition dialog pairs each target with progress so far: 10 wins needed, 1 reached.
    user.onClickCondition(null);
    assertEquals("Wins: 10 needed, 1 so far\nStreak: 5 needed, 1 so far\nRating: 1600 needed",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    user.onClickDetails(null);
    // Robolectric does not start the activity itself, so the recorded intent is used to build the
    // detail screen.
    UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class, shadowOf(user).getNextStartedActivity()).setup().get();
    assertEquals("Alice in 5 min", OnlineGameTest.text(detail, R.id.titleBar));
    // The detail list has two rows.
    assertEquals(2, detail.getListView().getAdapter().getCount()); // the total, and moving first
    user.onClickRanking(null);
    RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class, shadowOf(user).getNextStartedActivity()).setup().get();
    ListView rows = ranking.findViewById(R.id.ranking_list);
    // Only alice and bob have played shogi, so the ranking holds two rows, in line with "Rank 1 of
    // 2"; Albert is absent.
    Loopback.waitFor(() -> rows.getAdapter().getCount() == 2); // the players of that game type
    // Row text is the place, the name, two spaces, then the rating.
    assertEquals("1. Alice  1516", rows.getAdapter().getItem(0));
    // Row 1 is bob; clicking it starts a profile intent carrying his id.
    shadowOf(rows).performItemClick(1); // opens Bob's profile, by his id
    UserActivity bob = Robolectric.buildActivity(UserActivity.class, shadowOf(ranking).getNextStartedActivity()).setup().get();
    Loopback.waitFor(() -> "Bob".equals(OnlineGameTest.text(bob, R.id.name)));

    RadioGroup types = user.findViewById(R.id.segmented_gtype);
    // Child 0 of the segmented group selects shogi10.
    types.getChildAt(0).performClick(); // shogi10: no games there
    // Wait for the type switch first, then for its record, so the final assertion does not read
    // stale shogi numbers.
    Loopback.waitFor(() -> "shogi10".equals(SessionManager.getInstance().stats.gtype));
    // With no games the rate reads .000 rather than dividing by zero.
    Loopback.waitFor(() -> "0 W 0 L 0 D (.000)".equals(OnlineGameTest.text(user, R.id.win_loss)));
  }

  @Test
  public void anAvatarChosenIsUsedOnTheOwnProfile() {
    UserState.getInstance().setAccount("alice", "Alice", "t", true);
    UserActivity own = profile("alice");
    // The tag "fox" is the avatar shown before any choice.
    assertEquals("fox", own.findViewById(R.id.avatarImage).getTag());
    own.onClickAvatar(own.findViewById(R.id.avatarImage));
    AvatarsListActivity avatars = Robolectric.buildActivity(AvatarsListActivity.class,
        shadowOf(own).getNextStartedActivity()).setup().get();
    // The list reads the choice from the tag of the clicked view, so an ImageView made here and
    // tagged "crane" acts as a tapped avatar.
    ImageView crane = new ImageView(avatars);
    crane.setTag("crane");
    avatars.onClickAvatar(crane);
    avatars.onClickUseThis(null);
    // Waits on the server's player record, so the choice has been sent and stored.
    Loopback.waitFor(() -> "crane".equals(server.players.get("alice").avatar));
    // A second profile load shows the avatar coming back from the server, not from the first
    // screen's state.
    UserActivity again = profile("alice");
    assertEquals("crane", again.findViewById(R.id.avatarImage).getTag());
  }

  @Test
  public void aPrefixSearchListsThePlayersAndTheHistoryKeepsTheName() {
    SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
    ((EditText) search.findViewById(R.id.name_input)).setText("al");
    search.onClickSearch(search.findViewById(R.id.name_input));
    ListView list = search.getListView();
    Loopback.waitFor(() -> list.getAdapter().getCount() == 2);
    // Albert sorts before Alice, so results are ordered by name.
    assertEquals("Albert", list.getAdapter().getItem(0));
    assertEquals("Alice", list.getAdapter().getItem(1));
    // A real row is built through the adapter to get a player_name view to click.
    android.view.View row = list.getAdapter().getView(1, null, list);
    search.onClickPlayer(row.findViewById(R.id.player_name));
    // The started intent carries the id "alice", not the display name.
    assertEquals("alice", shadowOf(search).getNextStartedActivity().getStringExtra("id"));
    ((EditText) search.findViewById(R.id.name_input)).setText("b");
    search.onClickSearch(search.findViewById(R.id.name_input));
    // Albert contains a "b" but does not start with one, so only Bob is listed: the match is by
    // prefix.
    Loopback.waitFor(() -> list.getAdapter().getCount() == 1);
    search.onClickHistory(null);
    // The history holds only the name whose row was clicked, not the typed search text.
    assertEquals(List.of("Alice"), UserState.getInstance().getSearchHistory());
    // Showing the history replaces the search results in the same list.
    assertEquals("Alice", list.getAdapter().getItem(0));
  }

  @Test
  public void theTotalRankingPagesThroughThePlayers() {
    // Twenty more players make 23 in all.
    for (int i = 0; i < 20; i++) server.addPlayer("p" + i, "P" + i, "t");
    TotalRankingActivity ranking = Robolectric.buildActivity(TotalRankingActivity.class).setup().get();
    ListView list = ranking.getListView();
    // A page holds 20 rows; alice is first as the only player with a win.
    Loopback.waitFor(() -> list.getAdapter().getCount() == 20);
    assertEquals("Alice", ((SearchManager.UserRank) list.getAdapter().getItem(0)).name);
    assertTrue(ranking.findViewById(R.id.next_button).isEnabled());
    ranking.onClickNext(null);
    // The second page holds the last 3 (23 minus 20), and Next is disabled on the last page.
    Loopback.waitFor(() -> list.getAdapter().getCount() == 3);
    assertTrue(!ranking.findViewById(R.id.next_button).isEnabled());
  }

  @Test
  public void recordsAndRanksAreSortedHighestFirst() {
    // RecordData is an inner class, so it is made through the SessionManager instance.
    SessionManager.RecordData data = SessionManager.getInstance().new RecordData();
    data.srecords = new String[] {"kakoi/mino/1400/1/2/0", "senkei/yagura/1700/3/0/0", "kakoi/funa/1650/2/1/0"};
    SessionManager.getInstance().stats = data;
    // Only records whose first field is "kakoi" are kept, ordered by the third field highest
    // first: funa 1650 before mino 1400, and yagura drops out.
    String[] castles = SessionManager.getInstance().getSortedRecords("kakoi");
    assertEquals("kakoi/funa/1650/2/1/0", castles[0]);
    assertEquals(2, castles.length);
    // Each entry is "type/rating"; shogi10 at 1720 comes before shogi at 1500.
    List<Utils.NameRating> ranks = Utils.parseRankList(new String[] {"shogi/1500", "shogi10/1720"});
    assertEquals("shogi10", ranks.get(0).name);
    String[] ties = new String[32]; // enough equal ratings for the sort to check its comparator
    // Ratings cycle through 1500, 1501 and 1502 as i % 3 is 0, 1 or 2, so the top entry is one of
    // the 1502s.
    for (int i = 0; i < ties.length; i++) ties[i] = "p" + i + "/" + (1500 + i % 3);
    assertEquals(1502, Utils.parseRankList(ties).get(0).rating);
    // The rate is truncated, not rounded: two thirds reads .666, with no leading zero.
    assertEquals(".666", Utils.formatWinRate(3, 1, 2));
    // Zero games gives .000 rather than failing.
    assertEquals(".000", Utils.formatWinRate(0, 0, 0));
  }
}
