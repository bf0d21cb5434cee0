package app.online;

import com.karmangames.spades.utils.BaseFragment;

public class OnlineMenuFragment extends BaseFragment {
}
