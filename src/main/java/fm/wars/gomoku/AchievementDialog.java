/*
 * Builds a promotion congratulations dialog from the congrats_promote layout, sized by
 * MainActivity and filled with the user, game type and new rank. The constructor only prepares the
 * dialog, and nothing appears until show() is called; the close button dismisses it.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import fm.wars.shogiquest.R;

public class AchievementDialog {

    Activity activity;
    Dialog dialog;

    /**
     * name goes to the gtype label and rank to the new dan label; the tweet button opens the
     * Twitter client with the tweet text.
     */
    AchievementDialog(final Activity activity, String name, String rank, String userName, final String tweet) {

        this.activity = activity;

        dialog = new Dialog(activity);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // The title feature has to be requested before setContentView, as Android requires for
        // window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.congrats_promote);
        // A transparent window background leaves only the layout's own drawing visible, without
        // the default dialog background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Starting from the window's current attributes means only width and height change and the
        // other layout parameters are kept.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = MainActivity.getDialogWidth(activity);
        lp.height = MainActivity.getDialogHeight(activity);
        dialog.getWindow().setAttributes(lp);

        TextView rankLabel = (TextView) dialog.findViewById(R.id.new_dan_label);
        TextView nameLabel = (TextView) dialog.findViewById(R.id.name_label);
        TextView gtypeLabel = (TextView) dialog.findViewById(R.id.gtype_label);

        // The user name is passed through the mr_format string resource rather than shown as it
        // is.
        nameLabel.setText(activity.getString(R.string.mr_format, userName));
        gtypeLabel.setText(name);
        rankLabel.setText(rank);

        dialog.findViewById(R.id.tweet_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, TwitterClientActivity.class).putExtra("tweet", tweet));
            }
        });
        Button close = (Button)dialog.findViewById(R.id.close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    public void show() {
        dialog.show();
    }
}
