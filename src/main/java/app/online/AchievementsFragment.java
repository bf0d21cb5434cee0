package app.online;

import com.karmangames.spades.utils.BaseFragment;

public class AchievementsFragment extends BaseFragment {
}
