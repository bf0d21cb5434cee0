/*
 * Shows the strings of GameConstants.chatStringIds, resolved in the current locale, in
 * PlayerListFragment's list screen. A tap dispatches UPDATE_CHAT with the tapped text and then
 * closes the list.
 */
package app.online;

import android.view.View;
import android.widget.AdapterView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import java.util.ArrayList;
import java.util.List;

import app.game.GameConstants;
import app.navigation.Action;

/**
 * Ready-made chat lines; a tap sends one on the open chat's channel and closes the list.
 */
public class ChatTemplatesFragment extends PlayerListFragment {
    @Override
    String title() {
        return getString(R.string.ChatTemplates);
    }

    @Override
    List<?> items() {
        // The list is rebuilt from the resource ids on every call.
        List<String> texts = new ArrayList<>();
        for (int id : GameConstants.chatStringIds)
            texts.add(getString(id));
        return texts;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((MainActivity) getActivity()).dispatchText(Action.UPDATE_CHAT, (String) parent.getItemAtPosition(position));
        // Closes the list the same way a Back press would.
        onBackPressed();
    }
}
