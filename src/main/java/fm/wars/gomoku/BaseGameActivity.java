/*
 * Makes the back button on a game screen ask for confirmation before finishing the activity,
 * unless a subclass lets the user leave freely by overriding canLeaveWithoutConfirm.
 */
package fm.wars.gomoku;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import fm.wars.shogiquest.R;

public class BaseGameActivity extends SessionActivity {

    @Override
    public void onBackPressed() {

        if(canLeaveWithoutConfirm()) {
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseGameActivity.this);

            builder.setMessage(R.string.really_leave_game);

            final BaseGameActivity activity = this;
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.finish();
                }
            });
            // Cancel has an empty handler, so the dialog just closes and the game screen stays
            // open.
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {}
            });
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Defaults to false, so every subclass that does not override this shows the confirmation.
     */
    protected boolean canLeaveWithoutConfirm() {
        return false;
    }

}
