package app.online;

import com.karmangames.spades.utils.BaseFragment;

public class LoginFragment extends BaseFragment {
}
