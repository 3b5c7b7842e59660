/*
 * Pages through the 'total' ranking from SearchManager and lists each user's rank, name and score.
 * loadPage shows a progress dialog, sets the loading flag and starts a search. onUpdate, the
 * SearchManager callback, refills the adapter, clears the flag and enables the first, previous and
 * next buttons from the result's page, start and total. The navigation handlers ignore taps while
 * loading is set, and a tap on a player row opens that player's user page. The listener is added
 * in onCreate, removed and cleared in onStop, and added again in onStart after a stop.
 */
package fm.wars.gomoku;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.wars.shogiquest.R;

public class TotalRankingActivity extends BaseListActivity implements SearchManager.SearchListener {

    private ProgressDialog pageProgressDialog;

    private TextView titleView;

    /**
     * Set by loadPage and cleared in onUpdate; while it is true, the first, previous and next taps
     * do nothing.
     */
    private boolean loading;

    private RankingAdapter adapter;

    private SearchManager rankingSession;

    private void loadPage(int page) {
        pageProgressDialog.show();
        loading = true;
        rankingSession.search("total", null, null, page);
    }

    private void openUserPage(String id) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("gtype", "shogi");
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    public void onUpdate(SearchManager service) {
        // A result with no users is ignored, so the dialog, the loading flag and the list are left
        // as they were.
        if (rankingSession.result == null || rankingSession.result.users == null) {
            return;
        }
        if (pageProgressDialog != null) {
            pageProgressDialog.dismiss();
        }
        loading = false;
        adapter.clear();
        int end = rankingSession.result.users.length;
        for (int i = 0; i < end; i++) {
            adapter.add(rankingSession.result.users[i]);
        }
        Button firstButton = (Button) findViewById(R.id.first_button);
        Button prevButton = (Button) findViewById(R.id.prev_button);
        Button nextButton = (Button) findViewById(R.id.next_button);
        int page = service.result.page;
        int start = service.result.start;
        int total = service.result.total;
        firstButton.setEnabled(page > 0);
        prevButton.setEnabled(page > 0);
        // Next is enabled while rows remain beyond this page: start 50 with 50 rows and total 120
        // gives 100 < 120, so it is enabled; with total 100 it is not.
        nextButton.setEnabled(start + end < total);
    }

    public void onClickFirst(View view) {
        if (!loading) {
            loadPage(0);
        }

    }

    public void onClickNext(View view) {
        if (!loading) {
            // Requests the page after the last result's page; onUpdate disables this button once
            // start plus row count reaches total.
            loadPage(rankingSession.result.page + 1);
        }
    }

    public void onClickPlayer(View view) {
        TextView nameView = (TextView) view.findViewById(R.id.player_name);
        // The shown name, lowercased, is passed as the user id to the profile screen.
        String id = nameView.getText().toString().toLowerCase();
        openUserPage(id);
    }

    public void onClickPrev(View view) {
        if (!loading) {
            int page = rankingSession.result.page;
            // Prev is also disabled on page 0 by onUpdate, and this check keeps the page from
            // going below 0.
            if (page > 0) {
                page--;
                loadPage(page);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_total_ranking);

        pageProgressDialog = new ProgressDialog(this, R.style.MyTheme);
        pageProgressDialog.setCancelable(true);
        pageProgressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        pageProgressDialog.setIndeterminate(true);
        titleView = (TextView) findViewById(R.id.titleBar);
        titleView.setText(R.string.title_activity_total_ranking);

        adapter = new RankingAdapter(this, R.layout.total_ranking_row);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);

        rankingSession = SearchManager.getInstance();
        rankingSession.addListener(this);

        // The first page is requested as soon as the screen is created, after the listener is
        // added so the reply reaches onUpdate.
        loadPage(0);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop nulls rankingSession, so the listener is re-added only when returning from a
        // stop; on the first start the one added in onCreate is kept and not added twice.
        if (rankingSession == null) {
            rankingSession = SearchManager.getInstance();
            rankingSession.addListener(this);
        }
    }

    @Override
    protected void onStop() {
        rankingSession.removeListener(this);
        rankingSession = null;
        if (pageProgressDialog != null) {
            pageProgressDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Keeps a row's three text views in the row's tag, so a reused row skips the findViewById
     * lookups.
     */
    private static class RowHolder {
        TextView playerNameView;
        TextView scoreView;
        TextView rankView;
    }

    private class RankingAdapter extends ArrayAdapter<SearchManager.UserRank> {

        private int rowLayout;

        public RankingAdapter(Context context, int resourceId) {
            super(context, resourceId);
            rowLayout = resourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder;
            SearchManager.UserRank user = getItem(position);
            // The rank counts across all pages, not within one page: position 0 with a result
            // start of 50 shows "51.".
            int rank = position + 1 + rankingSession.result.start;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(rowLayout, null);
                holder = new RowHolder();
                holder.rankView = (TextView) convertView.findViewById(R.id.rank);
                holder.playerNameView = (TextView) convertView.findViewById(R.id.player_name);
                holder.scoreView = (TextView) convertView.findViewById(R.id.score);
                convertView.setTag(holder);
            } else {
                // A recycled row already carries its holder from the first inflate, so only the
                // texts are rewritten below.
                holder = (RowHolder) convertView.getTag();
            }
            holder.rankView.setText((rank) + ".");
            holder.playerNameView.setText(user.name);
            holder.scoreView.setText("" + user.score);
            return convertView;
        }

    }
}
