/*
 * Inflates the online menu, shows the name the session is signed in as, and routes each of the ten
 * buttons to a navigation action. buttonIds and buttonActions are parallel arrays: onClick finds
 * the tapped view's id at index i and dispatches the action at the same index, so both arrays must
 * keep the same length and order.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import app.navigation.Action;

/**
 * The signed-in player's menu: one button per online action. Back returns to the main menu and
 * stays signed in.
 */
public class OnlineMenuFragment extends BaseFragment implements View.OnClickListener, BackPressListener {
    private static final int[] buttonIds = {R.id.button_friendly_games, R.id.button_rated_games, R.id.button_leaderboard,
            R.id.button_achievements, R.id.button_friends, R.id.button_black_list, R.id.button_find_friends, R.id.button_chat,
            R.id.button_edit_profile, R.id.button_sign_out};
    private static final Action[] buttonActions = {Action.FRIENDLY_GAMES, Action.RATED_ROOMS_CHOICE, Action.LEADERBOARD,
            Action.ACHIEVEMENTS, Action.FRIENDS, Action.BLACK_LIST, Action.FIND_FRIENDS, Action.CHAT,
            Action.EDIT_NAME_AND_PASSWORD, Action.SIGN_OUT};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.online_menu, container, false);
        MainActivity activity = (MainActivity) getActivity();
        ((TextView) rootView.findViewById(R.id.text)).setText(getString(R.string.SignedInAs, activity.session.getPlayerName(activity.session.getMyId())));
        // All buttons share this fragment as their listener, and onClick tells them apart by view
        // id.
        for (int id : buttonIds)
            rootView.findViewById(id).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        // The click sound plays for any view routed here, before the action is looked up.
        activity.sound.play(R.raw.click);
        for (int i = 0; i < buttonIds.length; i++) {
            // For example, a tap on button_leaderboard matches index 2 and dispatches LEADERBOARD.
            if (view.getId() == buttonIds[i])
                activity.dispatch(buttonActions[i]);
        }
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).dispatch(Action.MENU);
        // Returning true marks Back as handled here.
        return true;
    }
}
