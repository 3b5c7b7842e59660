/*
 * Lists problems from the shared ProblemRepository and opens the chosen one in ProblemActivity.
 * The activity registers as a listener before init and asks for problems on every onStart.
 * onProblemsLoaded refills the adapter, whose rows show the solved mark, number, type and level.
 * Each row carries its Problem on the solve button's tag, which onClickSolve passes on as intent
 * extras.
 */
package fm.wars.gomoku;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import fm.wars.shogiquest.R;

public class ProblemsListActivity extends ListActivity implements ProblemRepository.ProblemListener {
  ProblemRepository store;
  private ProblemAdapter adapter;

  TextView numSolvedView;
  private AdView adView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    store = ProblemRepository.getInstance();
    // Registered before init so that results from init or later fetches reach onProblemsLoaded;
    // onDestroy removes it again.
    store.addListener(this);
    store.init(this);
    setContentView(R.layout.activity_problems_list);

    setListAdapter(adapter = new ProblemAdapter(this, R.layout.problems_list_row));
    numSolvedView = (TextView) findViewById(R.id.numSolved);

    setupAds();
  }

  private void setupAds() {
    adView = (AdView) findViewById(R.id.adView);

    // アドサイズの変更
    ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
    int adHeight = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(this);
    layoutParams.height = adHeight;
    adView.setLayoutParams(layoutParams);

    // 広告リクエストの作成
    AdConsent adHelper = new AdConsent(this);

    // 広告のロード
    adView.loadAd(adHelper.buildAdRequest());
  }


  /**
   * type comes from Problem.etc; 0, 1 and 2 have their own names, and every other value falls back
   * to the generic one.
   */
  private static String problemTypeName(Context activity, int type) {
    if (type == 0) {
      return activity.getString(R.string.mate_problem);
    }
    else if (type == 1) {
      return activity.getString(R.string.tesuji_problem);
    }
    else if (type == 2) {
      return activity.getString(R.string.hissi_problem);
    }
    return activity.getString(R.string.etc_problem);
  }

  /**
   * Levels 0–4 and 99 have names; any other level gives an empty name, so the row reads like "type
   * 【】".
   */
  private static String levelName(Context activity, int level) {
    if (level == 0) {
      return activity.getString(R.string.Level_0);
    }
    if (level == 1) {
      return activity.getString(R.string.Level_1);
    }
    if (level == 2) {
      return activity.getString(R.string.Level_2);
    }
    if (level == 3) {
      return activity.getString(R.string.Level_3);
    }
    if (level == 4) {
      return activity.getString(R.string.Level_4);
    }
    if (level == 99) {
      return activity.getString(R.string.Level_99);
    }
    return "";
  }

  @Override
  protected void onStart() {
    super.onStart();
    store.fetchProblems();
    // The solved count is read once per onStart; onProblemsLoaded does not update it.
    numSolvedView.setText(String.format(getString(R.string.solved_num_format), store.getSolvedCount()));
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    store.removeListener(this);
    super.onDestroy();
  }

  @Override
  public void onProblemsLoaded(ProblemRepository.Problem[] problems) {
    // A null result leaves the current list as it is. Otherwise the list is replaced, and each
    // problem's number is set to its 0-based array position.
    if (problems == null) {
      return;
    }

    adapter.clear();

    for (int i = 0; i < problems.length; ++i) {
      problems[i].number = i;
      adapter.add(problems[i]);
    }
  }

  private static class ProblemRowHolder {
    ImageView doneIcon;
    TextView numberView;
    TextView levelView;
    Button solveButton;
  }

  private class ProblemAdapter extends ArrayAdapter<ProblemRepository.Problem> {
    Context activity;
    private int layoutId;

    public ProblemAdapter(Context context, int resource) {
      super(context, resource);
      activity = context;
      layoutId = resource;
    }


    /**
     * Rows are recycled: a new row is inflated and its views are cached in a ProblemRowHolder tag,
     * while a reused row reads the holder back. Every field is rewritten on each call because a
     * reused row still holds the old values, e.g. the done icon is set transparent rather than
     * left visible.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ProblemRepository.Problem problem = getItem(position);
      ProblemRowHolder holder;

      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(layoutId, null);
        holder = new ProblemRowHolder();
        holder.doneIcon = (ImageView) convertView.findViewById(R.id.doneView);
        holder.numberView = (TextView) convertView.findViewById(R.id.problemNumberView);
        holder.levelView = (TextView) convertView.findViewById(R.id.levelView);
        holder.solveButton = (Button) convertView.findViewById(R.id.solveButton);
        convertView.setTag(holder);
      }
      else {
        holder = (ProblemRowHolder) convertView.getTag();
      }

      holder.doneIcon.setAlpha(store.isSolved(problem._id) ? 1.0f: 0.0f);
      // The shown number is 1-based from the list position, e.g. position 0 shows 1.
      holder.numberView.setText(getString(R.string.ProblemNumberN_format, position + 1));

      String type = problemTypeName(activity, problem.etc);
      String levelName = levelName(activity, problem.level);
      holder.levelView.setText(type + " 【" + levelName + "】");

      // The tag is how onClickSolve knows which problem the tapped button belongs to.
      holder.solveButton.setTag(problem);
      return convertView;
    }


  }

  public void onClickSolve(View view) {
    ProblemRepository.Problem problem = (ProblemRepository.Problem) view.getTag();
    // The extra keys must match those ProblemActivity.onCreate reads: id, problem and level.
    Intent intent = new Intent(this, ProblemActivity.class);
    intent.putExtra("id", problem._id);
    intent.putExtra("problem", problem.data);
    intent.putExtra("level", problem.level);
    startActivity(intent);
  }

}
