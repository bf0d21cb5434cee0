package app.online;

import android.os.Bundle;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import java.util.List;

import sfs2x.client.entities.User;

/**
 * The player's friends (true) or black list (false), asked of the server again on opening, so
 * the online marks are fresh. A row's button takes the player off the list.
 */
public class FriendsFragment extends PlayerListFragment {
    boolean friends;

    public FriendsFragment(boolean friends) {
        this.friends = friends;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).session.send("getLists");
    }

    @Override
    String title() {
        return getString(friends ? R.string.Friends : R.string.BlackList);
    }

    @Override
    List<?> items() {
        MainActivity activity = (MainActivity) getActivity();
        return friends ? activity.session.friends : activity.session.blackList;
    }

    @Override
    boolean removable() {
        return true;
    }

    @Override
    void remove(User u) {
        ((MainActivity) getActivity()).session.send(friends ? "removeFriend" : "removeFromBlackList", "userId", u.getId());
    }
}
