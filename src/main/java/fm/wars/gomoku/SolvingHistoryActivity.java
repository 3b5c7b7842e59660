/*
 * Lists a user's past problem-solving games as rows showing a board diagram, the result, a ratio
 * and a date, using data fetched through the RatingService singleton. onStart registers the
 * activity as a listener before loadHistory asks for the list, so the onGameListLoaded callback
 * reaches it; onStop unregisters it. Each loaded GameRecord goes into HistoryRowAdapter, whose
 * getView fills a new or recycled row. Each row's view button carries its record id as a tag, and
 * onClickView passes that id to SolvingActivity to open the game.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import fm.wars.shogiquest.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SolvingHistoryActivity extends BaseListActivity implements RatingService.RatingServiceListener,
        BoardView.BoardListener {
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class HistoryRowHolder {
        TextView difficultyLabel;
        TextView resultLabel;
        TextView correctRatioLabel;
        BoardView board;
        StandView stand0;
        StandView stand1;
        Button viewButton;
        TextView dateLabel;
    }

    private HistoryRowAdapter adapter;

    /**
     * Shows the progress dialog and requests the list for the user id and game type passed in the
     * launching intent's "id" and "gtype" extras; onGameListLoaded closes the dialog.
     */
    private void loadHistory() {
        progressDialog.show();
        Intent intent = getIntent();
        String userId = intent.getStringExtra("id");
        String game = intent.getStringExtra("gtype");
        RatingService.getInstance().loadGameList(userId, game);
    }

    @Override
    public void onGameListLoaded(RatingService sender) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Clearing first replaces any rows from an earlier load, such as the one each onStart
        // triggers, instead of appending to them.
        adapter.clear();
        for (int i = 0; i < sender.gameList.games.length; i++) {
            RatingService.GameRecord g = sender.gameList.games[i];
            adapter.add(g);
        }
    }

    public void onClickView(View v) {
        // The tag is the record's _id, set on the view button in getView.
        String id = (String) v.getTag();
        Intent intent = new Intent(this, SolvingActivity.class);
        intent.putExtra("loadGameId", id);
        startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solving_history);
        adapter = new HistoryRowAdapter(this, R.layout.solving_history_row);
        setListAdapter(adapter);
        // Lets the view buttons inside list rows take focus and receive clicks.
        getListView().setItemsCanFocus(true);
    }

    protected void onStart() {
        super.onStart();
        // Registered before loadHistory so the load callback is not missed.
        RatingService.getInstance().addListener(this);
        loadHistory();
    }

    protected void onStop() {
        RatingService.getInstance().removeListener(this);
        super.onStop();
    }

    class HistoryRowAdapter extends ArrayAdapter<RatingService.GameRecord> {
        Context context;
        private int layoutId;

        public HistoryRowAdapter(Context context, int layoutId) {
            super(context, layoutId);
            this.context = context;
            this.layoutId = layoutId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final HistoryRowHolder holder;
            final RatingService.GameRecord item = getItem(position);

            // Rows are inflated and wired only once, and BoardView.setup links the board to its
            // two stands at that point; later reuses only rebind data.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutId, null);
                holder = new HistoryRowHolder();
                holder.difficultyLabel = (TextView) convertView.findViewById(R.id.difficulty_label);
                holder.resultLabel = (TextView) convertView.findViewById(R.id.result_label);
                holder.correctRatioLabel = (TextView) convertView.findViewById(R.id.correct_ratio_label);
                holder.board = (BoardView) convertView.findViewById(R.id.board);
                holder.stand0 = (StandView) convertView.findViewById(R.id.stand0);
                holder.stand1 = (StandView) convertView.findViewById(R.id.stand1);
                holder.board.setup(holder.stand0, holder.stand1, 1);
                holder.viewButton = (Button) convertView.findViewById(R.id.view_button);
                holder.dateLabel = (TextView) convertView.findViewById(R.id.date_label);
                convertView.setTag(holder);
            } else {
                holder = (HistoryRowHolder) convertView.getTag();
            }
            // A result of 1 gives a pale yellow background and a check mark; any other value gives
            // pale blue and a cross.
            convertView.setBackgroundColor(item.result == 1 ? Color.rgb(0xff, 0xff, 0xcc) :
                    Color.rgb(0xcc, 0xe6, 0xff));
            // newPR is truncated to an int for the difficulty text.
            holder.difficultyLabel.setText(context.getString(R.string.solving_difficulty_format,
                    (int) item.newPR));
            holder.resultLabel.setText(item.result == 1 ? "✓" : "✕");
            // Percentage of ploss over pwin + ploss, or 0 when both are zero so there is no
            // division by zero; e.g. pwin 3 and ploss 1 show "25.0% (1/4)".
            double correctRatio = item.pwin + item.ploss == 0 ? 0.0 : item.ploss * 100.0 / (item.pwin + item.ploss);
            holder.correctRatioLabel.setText(String.format(Locale.ENGLISH, "%.1f%% (%d/%d)",
                    correctRatio, item.ploss, item.pwin + item.ploss));
            holder.viewButton.setTag(item._id);
            // ago is counted in seconds back from the moment the row is bound; ago 3600 shows the
            // time one hour earlier.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, (int) -item.ago);
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            holder.dateLabel.setText(df.format(cal.getTime()));

            final Position p = new Position();
            MoveList pr0 = new MoveList();
            pr0.parseLine(item.pdata, item.isotope, 0);
            p.loadRecord(pr0);
            // Drawing is posted so that layoutBoard runs after the board view has been attached
            // and measured.
            holder.board.post(new Runnable() {
                public void run() {
                    holder.board.layoutBoard();
                    holder.board.updateBoard(p);
                }
            });
            return convertView;
        }
    }

    /**
     * The board and rating callbacks from here down do nothing on this screen.
     */
    @Override
    public void onAnimationDone() {

    }

    @Override
    public void onDown(int row, int column) {

    }

    @Override
    public void onStandDown(int move, int type) {

    }

    @Override
    public void onNext() {

    }

    @Override
    public void onSelect(int row, int column) {

    }

    @Override
    public void onStandDrop(int move, int type) {

    }

    @Override
    public void onPrevious() {

    }

    @Override
    public void onMove(int row, int column) {

    }

    @Override
    public void onRatingInfoLoaded(RatingService sender) {

    }

    @Override
    public void onMoveTo(int r, int c) {

    }
}
