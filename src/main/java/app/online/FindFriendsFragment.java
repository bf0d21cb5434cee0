/*
 * Shows a nickname field and a search button; a tap puts the app into the connecting state and
 * sends the field's text to the server as one searchUsers request.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import app.navigation.Action;

/**
 * Searches the server for players whose nickname holds the text typed; SEARCH_RESULT shows them.
 */
public class FindFriendsFragment extends BaseFragment implements BackPressListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.friends_find, container, false);
        rootView.findViewById(R.id.button_search).setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            activity.dispatch(Action.CONNECTING);
            // LoginFragment.text turns line breaks into spaces and trims, so "  ann\nlee " is sent
            // as "ann lee".
            activity.session.send("searchUsers", "name", LoginFragment.text(rootView, R.id.edit_nickname));
        });
        return rootView;
    }
}
