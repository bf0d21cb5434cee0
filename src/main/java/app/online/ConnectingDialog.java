package app.online;

import com.karmangames.spades.utils.BaseFragment;

public class ConnectingDialog extends BaseFragment {
}
