/*
 * Collects a name, a start delay and a duration, checks them, and asks the shared
 * TournamentManager to create the tournament. The reply arrives in onUpdated while this screen is
 * started. An error opens a dialog; success opens the new tournament and closes this form.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import fm.wars.shogiquest.R;

/**
 * Creates a tournament of a game type (extra "gtype"), owned by the user: its name, how many
 * minutes from now it starts and how many minutes it lasts. The created tournament opens.
 */
public class TournCreateActivity extends SessionActivity implements TournamentManager.TournamentListener {
  private String gtype;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tourn_create);
    gtype = getIntent().getStringExtra("gtype");
  }

  @Override
  protected void onStart() {
    super.onStart();
    TournamentManager.getInstance().addListener(this);
  }

  @Override
  protected void onStop() {
    TournamentManager.getInstance().removeListener(this);
    super.onStop();
  }

  public void onClickCreate(View view) {
    String name = ((EditText) findViewById(R.id.name_input)).getText().toString().trim();
    String start = ((EditText) findViewById(R.id.start_input)).getText().toString().trim();
    String duration = ((EditText) findViewById(R.id.duration_input)).getText().toString().trim();
    if (!sessionManager.isLoggedIn()) {
      startActivity(new Intent(this, QuestAuth.class));
    } else if (name.isEmpty() || !start.matches("[0-9]+") || !duration.matches("[1-9][0-9]*")) {
      showToast(R.string.tournament_form_error);
    } else {
      TournamentManager.getInstance().createTournament(gtype, sessionManager.userName, name,
          Long.parseLong(start), Long.parseLong(duration));
    }
  }

  @Override
  public void onUpdated(TournamentManager manager, TournamentManager.Tournament tournament) {
    // Any update from the manager is taken as the reply. An error shows in a dialog and the form
    // stays open for another try.
    if (tournament.error != null) {
      Utils.showTitledMessage(this, R.string.app_name, Utils.formatTournamentError(this, tournament.error));
      return;
    }
    Intent intent = new Intent(this, TournActivity.class);
    intent.putExtra("id", tournament.id);
    startActivity(intent);
    // finish takes the form off the back stack, so Back from the new tournament does not return
    // here.
    finish();
  }

  @Override
  public void onRefreshed(TournamentManager manager) {}
}
