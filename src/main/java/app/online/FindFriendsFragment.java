package app.online;

import com.karmangames.spades.utils.BaseFragment;

public class FindFriendsFragment extends BaseFragment {
}
