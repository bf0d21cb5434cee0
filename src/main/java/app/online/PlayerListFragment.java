package app.online;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import java.util.List;

import app.navigation.Action;
import app.session.GameSession;
import sfs2x.client.entities.User;

/**
 * A pushed screen listing players (with their photos) or texts under a title; a tap on a player
 * opens the user menu, Back closes it. It is drawn again whenever a player changes.
 */
abstract class PlayerListFragment extends BaseFragment implements BackPressListener, AvatarChangeListener, AdapterView.OnItemClickListener {
    abstract String title();

    /** Users or Strings. */
    abstract List<?> items();

    String rowText(User u, int position) {
        return u.isOnline() ? u.getName() + " " + getString(R.string.OnlineMark) : u.getName();
    }

    /** Rows of the friends and black lists have a remove button. */
    void remove(User u) {
    }

    boolean removable() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.players_list, container, false);
        ListView list = rootView.findViewById(R.id.list);
        list.setEmptyView(rootView.findViewById(R.id.empty));
        list.setOnItemClickListener(this);
        show();
        return rootView;
    }

    void show() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || rootView == null)
            return;
        ((TextView) rootView.findViewById(R.id.title)).setText(title());
        ((ListView) rootView.findViewById(R.id.list)).setAdapter(new ArrayAdapter<Object>(activity, R.layout.players_row, R.id.text, (List<Object>) items()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Object item = getItem(position);
                ImageView photo = row.findViewById(R.id.photo);
                photo.setVisibility(item instanceof User ? View.VISIBLE : View.GONE);
                row.findViewById(R.id.button_remove).setVisibility(removable() ? View.VISIBLE : View.GONE);
                if (item instanceof User u) {
                    ((TextView) row.findViewById(R.id.text)).setText(rowText(u, position));
                    // Photos load only when the player wants them and there is one to load.
                    photo.setImageBitmap(photoOf(activity, u));
                    row.findViewById(R.id.button_remove).setOnClickListener(v -> PlayerListFragment.this.remove(u));
                }
                activity.navigator.applyTypeface(row);
                return row;
            }
        });
    }

    /** Photos load only when the player wants them and there is one to load; else the bare frame. */
    static Bitmap photoOf(MainActivity activity, User u) {
        GameSession session = activity.session;
        return activity.renderer.getBitmap(u != null && session.avatarsEnabled && u.hasPhoto() ? session.getAvatarKey(u.getId()) : "ramka_avatar");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof User u)
            ((MainActivity) getActivity()).dispatch(Action.USER_MENU, u.getId());
    }

    @Override
    public void onPlayerChanged(int id) {
        show();
    }
}
