/*
 * Activity base that holds the UserState session and the default shared preferences. clearSession
 * removes the stored user id, name and token, then clears the account in UserState.
 * handleAuthError does the same and then shows an authorisation error. preferences is only
 * assigned in onStart, so clearSession depends on onStart having already run.
 */
package fm.wars.gomoku;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import fm.wars.shogiquest.R;

public class SessionActivity extends BaseActivity {
  protected SharedPreferences preferences;
  protected UserState sessionManager;

  protected void clearSession() {
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.remove("userId");
    editor.remove("userName");
    editor.remove("token");
    // commit writes synchronously, so the keys are already gone before the account is cleared.
    editor.commit();
    sessionManager.clearAccount();
  }

  protected void handleAuthError() {
    clearSession();
    Utils.showMessage(this, R.string.user_authorization_error);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sessionManager = UserState.getInstance();
    sessionManager.init(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    this.sessionManager = UserState.getInstance();
  }
}
