package app.online;

import com.karmangames.spades.utils.BaseFragment;

public class UserMenuFragment extends BaseFragment {
    int userId;

    public UserMenuFragment(int userId) {
        this.userId = userId;
    }
}
