package app.online;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.utils.BaseFragment;

public class ChatFragment extends BaseFragment {
    int channel;

    public ChatFragment(int channel) {
        this.channel = channel;
    }

    public void switchChannel(String channelName, int id) {
    }

    public static void updateWithText(MainActivity activity, String text) {
    }

    public static void update(MainActivity activity, int id) {
    }
}
