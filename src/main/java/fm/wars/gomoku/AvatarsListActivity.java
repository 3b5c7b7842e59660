/*
 * Lists the player's avatars in rows of four and previews the one tapped. onCreate splits
 * store.stats.avatars into chunks of four and adds one adapter item per chunk, while getView reads
 * the ids straight from the array by row position. Tapping an icon calls showAvatar, which records
 * selectedAvatarId and toggles the Detail and Use buttons. Detail opens AvatarDetailActivity with
 * that id. Use writes the id to the profile and, when they belong to the same user, to the local
 * stats.
 */
package fm.wars.gomoku;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fm.wars.shogiquest.R;

import java.util.ArrayList;
import java.util.List;

public class AvatarsListActivity extends ListActivity
        implements SessionManager.RecordListener {

    private SessionManager store;
    private UserState profile;

    private AvatarRowAdapter adapter;

    private TextView descriptionView;
    private ImageView avatarImage;
    private Button detailButton;
    private Button useButton;

    /**
     * Set by every showAvatar call and read by the detail and use handlers; it is null when the
     * stats hold no current avatar.
     */
    private String selectedAvatarId;

    /**
     * Both buttons start dimmed and disabled, and only a resolvable name, neither empty nor ?,
     * re-enables them. When the id already matches the stats avatar, Use stays disabled and reads
     * as in use. An unresolvable non-null id shows the upgrade message instead, while a null id
     * shows nothing.
     */
    private void showAvatar(String avatarId) {
        selectedAvatarId = avatarId;
        avatarImage.setImageResource(AvatarResources.getIconResId(this, avatarId));
        String desc = AvatarResources.getAvatarName(this, avatarId);
        descriptionView.setText(desc);
        detailButton.setAlpha(0.3f);
        detailButton.setEnabled(false);
        useButton.setAlpha(0.3f);
        useButton.setEnabled(false);
        if (!desc.equals("") && !desc.equals("?")) {
            detailButton.setEnabled(true);
            detailButton.setAlpha(1.0f);
            if (avatarId.equals(store.stats.avatar)) {
                useButton.setText(R.string.using);
            } else {
                useButton.setEnabled(true);
                useButton.setAlpha(1.0f);
                useButton.setText(R.string.use_this);
            }
        } else {
            if (avatarId != null) {
                Utils.showMessage(this, R.string.need_upgrade);
            }
        }
    }

    public void onClickAvatar(View view) {
        // The adapter sets this tag to the avatar id, and only on slots that hold an avatar.
        String avatarId = (String) view.getTag();
        showAvatar(avatarId);
    }

    public void onClickDetail(View view) {
        Intent intent = new Intent(this, AvatarDetailActivity.class);
        intent.putExtra("avatarId", selectedAvatarId);
        startActivity(intent);
    }

    public void onClickUseThis(View view) {
        profile.updateAvatar(selectedAvatarId);
        // update local
        if (store.stats.id.equals(profile.userId)) {
            store.stats.avatar = selectedAvatarId;
        }
        // Evicts this user's cached entry under every game type after the change.
        for (String gtype : GameTypeStrings.GAME_TYPES) {
            store.evict(store.stats.id, gtype);
        }
        showAvatar(selectedAvatarId);
    }

    /**
     * Caches a row's four icon views so that recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView[] images;
    }

    private class AvatarRowAdapter extends ArrayAdapter<List<String>> {
        Context context;
        private int layoutResId;

        public AvatarRowAdapter(Context context, int layoutResId) {
            super(context, layoutResId);
            this.context = context;
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResId, null);

                holder = new ViewHolder();
                holder.images = new ImageView[4];
                holder.images[0] = (ImageView) convertView.findViewById(R.id.avatar0);
                holder.images[1] = (ImageView) convertView.findViewById(R.id.avatar1);
                holder.images[2] = (ImageView) convertView.findViewById(R.id.avatar2);
                holder.images[3] = (ImageView) convertView.findViewById(R.id.avatar3);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // only the slots filled below are clickable
            for (int i = 0; i < 4; i++) {
                // Every slot is reset first because convertView may be a recycled row whose images
                // and clickability belong to another position.
                holder.images[i].setClickable(false);
                holder.images[i].setImageDrawable(null);
            }

            for (int i = 0; i < 4; i++) {
                // Row p covers ids 4p to 4p+3. With 10 avatars, row 2 fills slots 0 and 1 with ids
                // 8 and 9 and stops, leaving slots 2 and 3 blank.
                int avatarIdx = position * 4 + i;
                if (avatarIdx >= store.stats.avatars.length) {
                    break;
                }
                holder.images[i].setClickable(true);
                String avatarId = store.stats.avatars[avatarIdx];
                holder.images[i].setImageResource(AvatarResources.getIconResId(context, avatarId));
                holder.images[i].setTag(avatarId);
            }

            return convertView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_avatars_list);
        avatarImage = (ImageView) findViewById(R.id.selected_avatar);
        descriptionView = (TextView) findViewById(R.id.description);
        detailButton = (Button) findViewById(R.id.detail_button);
        useButton = (Button) findViewById(R.id.use_button);

        profile = UserState.getInstance();
        store = SessionManager.getInstance();

        adapter = new AvatarRowAdapter(this, R.layout.avatars_list_row);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(false);

        if (store.stats.avatars != null) {
            // Chunks of four give the adapter ceil(n/4) items, so 10 avatars make rows of 4, 4 and
            // 2. The chunk contents only set the row count, since getView rereads the array.
            for (int i = 0; i < store.stats.avatars.length; i += 4) {
                ArrayList<String> avatarIds = new ArrayList<String>();
                for (int j = 0; j < 4; j++) {
                    int k = i + j;
                    if (k >= store.stats.avatars.length) {
                        break;
                    }
                    avatarIds.add(store.stats.avatars[k]);
                }
                adapter.add(avatarIds);
            }
        }

        // The initial preview shows the avatar currently in use.
        showAvatar(store.stats.avatar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate already set store, but onStop nulls it, so it is fetched again on every start
        // before the listener is added.
        store = SessionManager.getInstance();
        store.addListener(this);
    }

    @Override
    protected void onStop() {
        store.removeListener(this);
        store = null;
        super.onStop();
    }

    // SessionManager.RecordListener /////////////////////////////////////

    @Override
    public void onUpdate(SessionManager store) {

    }

}
