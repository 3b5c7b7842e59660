/*
 * Practice menu for the "mate1" and "mate3" problem sets: shows solved/total counts, launches the
 * solving screen, clears progress after confirmation, and opens the opening collection.
 * refreshCounts runs on every onStart and after each reset, so progress made elsewhere shows on
 * return. A SessionManager listener is registered while started, but its callback is empty.
 */
package fm.wars.gomoku;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

public class PracticeActivity extends AppCompatActivity implements SessionManager.RecordListener
{
	/**
	 * Assigned in onCreate; refreshCounts depends on these being set first.
	 */
	TextView solved1View;
	TextView solved3View;
	Button reset1Button;
	Button reset3Button;

	void refreshCounts()
	{
		// Parallel arrays: index 0 is mate1 and index 1 is mate3, matching the loop bound of 2.
		String names[] = { "mate1", "mate3", };
		TextView views[] = { solved1View, solved3View, };
		Button buttons[] = { reset1Button, reset3Button, };

		for (int i = 0; i < 2; ++i)
		{
			// Example: 12 solved of 100 shows "12/100" with the reset button visible; with 0
			// solved the button is INVISIBLE and still keeps its layout space.
			int n = EndgameProblems.getInstance().initProblemSet(this, names[i]);
			int s = EndgameProblems.getInstance().countSolved(this, names[i]);
			views[i].setText(s + "/" + n);
			buttons[i].setVisibility(s > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}


	public void onClickOpening(View view)
	{
		Intent intent = new Intent(this, OpeningCollectionActivity.class);
		startActivity(intent);	
	}

	/**
	 * Maps the pressed button's id to a set name; any other id leaves the name empty and starts
	 * nothing.
	 */
	public void onClickPlay(View view)
	{
		String name = "";
		if (view.getId() == R.id.mate1_button) {
			name = "mate1";
		} else if (view.getId() == R.id.mate3_button) {
			name = "mate3";
		}
		if (!name.equals(""))
		{
			Intent intent = new Intent(this, SolvingActivity.class);
			intent.putExtra("problemsSet", name);
			startActivity(intent);
		}
	}

	/**
	 * The view is final so the dialog callback can read its id after the click.
	 */
	public void onClickResetPractice(final View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.really_clear_solved);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any view other than reset1_button clears mate3.
				String name = v.getId() == R.id.reset1_button ? "mate1" : "mate3";
				EndgameProblems.getInstance().clearMask(name);
				// Refreshes right away so the count and the reset button's visibility reflect the
				// cleared set.
				refreshCounts();
			}
		});
		// "No" only dismisses the dialog.
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practice);
		
		solved1View = (TextView)findViewById(R.id.solved1_view);
		solved3View = (TextView)findViewById(R.id.solved3_view);
		reset1Button = (Button)findViewById(R.id.reset1_button);
		reset3Button = (Button)findViewById(R.id.reset3_button);

		// Same banner sizing and consent-gated ad request as the other screens.
		AdView adView = (AdView)findViewById(R.id.adView);
		ViewGroup.LayoutParams params = adView.getLayoutParams();
		params.height = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
		adView.setLayoutParams(params);

		AdConsent adHelper = new AdConsent(this);
		if (adHelper.isDefaultPersonalized())
		{
			adView.loadAd(adHelper.buildAdRequest());
		}
	}

    @Override
    protected void onStart()
    {
    	super.onStart();

    	// Runs on every start, so problems solved in SolvingActivity are counted on return.
    	refreshCounts();

    	SessionManager.getInstance().addListener(this);
    }

    @Override
    protected void onStop()
    {
		// Removes the listener added in onStart.
		SessionManager.getInstance().removeListener(this);
    	super.onStop();
    }

    @Override
    public void onUpdate(SessionManager manager) {
    }
}
