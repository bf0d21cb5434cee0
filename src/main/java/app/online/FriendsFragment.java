package app.online;

import com.karmangames.spades.utils.BaseFragment;

public class FriendsFragment extends BaseFragment {
    boolean friends;

    public FriendsFragment(boolean friends) {
        this.friends = friends;
    }
}
