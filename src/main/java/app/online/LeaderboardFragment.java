package app.online;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.utils.BaseFragment;

public class LeaderboardFragment extends BaseFragment {
    public static void refresh(MainActivity activity) {
    }
}
