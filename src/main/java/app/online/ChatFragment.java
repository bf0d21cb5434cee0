package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import java.util.List;

import app.navigation.Action;
import app.session.GameSession;

/**
 * The chat, over the game or the menus: channel 0 is the room's chat, another channel the private
 * chat with the player of that id. The session keeps the lines of every channel.
 */
public class ChatFragment extends BaseFragment implements BackPressListener {
    int channel;
    String channelName;

    public ChatFragment(int channel) {
        this.channel = channel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_screen, container, false);
        rootView.findViewById(R.id.button_send).setOnClickListener(v -> send());
        rootView.findViewById(R.id.button_templates).setOnClickListener(v -> ((MainActivity) getActivity()).dispatch(Action.CHAT_TEMPLATES));
        ((EditText) rootView.findViewById(R.id.edit_text)).setOnEditorActionListener((v, actionId, event) -> {
            send();
            return true;
        });
        show();
        return rootView;
    }

    /** channelName names the room's chat (null: the room's or the own name); a private chat is named after the player. */
    public void switchChannel(String channelName, int id) {
        this.channelName = channelName;
        channel = id;
        show();
    }

    private void show() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || rootView == null)
            return;
        GameSession session = activity.session;
        String title = channel > 0 ? getString(R.string.PrivateChatWith, session.getPlayerName(channel))
                : channelName != null ? channelName : session.room != null ? session.room.getName() : session.getPlayerName(session.getMyId());
        ((TextView) rootView.findViewById(R.id.title)).setText(title);
        List<String> lines = session.chats.getOrDefault(channel, List.of());
        ((ListView) rootView.findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, lines));
    }

    private void send() {
        EditText edit = rootView.findViewById(R.id.edit_text);
        String text = edit.getText().toString().trim();
        if (!text.isEmpty()) {
            ((MainActivity) getActivity()).session.sendChat(channel, text);
            edit.setText("");
        }
    }

    /** A ready-made text (a chat template) goes out on the open chat's channel, or the room's. */
    public static void updateWithText(MainActivity activity, String text) {
        ChatFragment chat = (ChatFragment) activity.navigator.findFragmentByTag("CHAT");
        activity.session.sendChat(chat != null ? chat.channel : 0, text);
    }

    /** Channel id has a new line: the open chat shows it, a private one elsewhere is told by a toast. */
    public static void update(MainActivity activity, int id) {
        ChatFragment chat = (ChatFragment) activity.navigator.findFragmentByTag("CHAT");
        if (chat != null && chat.channel == id)
            chat.show();
        else if (id > 0)
            activity.dispatchText(Action.SHOW_TOAST, activity.getString(R.string.PrivateMessageFrom, activity.session.getPlayerName(id)));
    }
}
