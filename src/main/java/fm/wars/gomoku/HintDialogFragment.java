/*
 * Shows an engine hint in a title-less dialog with a transparent background, and hands the "play"
 * action back to the host activity. onAttach requires the activity to implement HintListener.
 * onCreateDialog wires the play button to that listener and the close button to dismiss. showHint
 * later fills in the move text and score and reveals the play button. The listener receives this
 * fragment itself, so it reads the stored move from the public fields rather than from callback
 * arguments.
 */
package fm.wars.gomoku;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import fm.wars.shogiquest.R;

public class HintDialogFragment extends DialogFragment {
    /**
     * The move last passed to showHint; the play callback reads it from here.
     */
    public String move;
    /** The hint request's checksum: a reply that carries another one answers an older request. */
    public String checksum;
    /**
     * Set from the host activity in onAttach, so a play click before attachment has no listener.
     */
    HintListener listener;
    public String score;

    /**
     * Stores the move before the dialog check, so the move is kept even when the dialog does not
     * exist yet and nothing is shown. movestr is the display text for the move, while move is the
     * value the listener plays.
     */
    public void showHint(String move, String movestr, String score) {
        this.move = move;

        Dialog dialog = getDialog();
        if (dialog==null) return;
        TextView moveTextView = (TextView)dialog.findViewById(R.id.move_view);
        TextView scoreTextView = (TextView)dialog.findViewById(R.id.score_view);
        Button playButton = (Button)dialog.findViewById(R.id.play_button);
        moveTextView.setText(movestr);
        scoreTextView.setText(score);
        // The play button is made visible only here, after a move has been stored.
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement HintListener fails here with a ClassCastException at
            // attach time, rather than later on a click.
            listener = (HintListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView, or the window throws because the content
        // already exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.hint);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the fragment rather than the move, so the listener reads move (and
                // checksum) from its fields.
                listener.onHintPlay(HintDialogFragment.this);
            }
        });

        dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HintDialogFragment.this.dismiss();
            }
        });

        return dialog;

    }

    public interface HintListener {
        public void onHintPlay(HintDialogFragment dialog);
    }
}
