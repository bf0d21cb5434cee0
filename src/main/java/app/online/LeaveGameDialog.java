/*
 * A yes/no dialog whose yes action leaves the session's game and then dispatches the online menu.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

import app.navigation.Action;

/**
 * Asks before the player leaves the room and its game for the online menu.
 */
public class LeaveGameDialog extends BaseDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return yesNoView(inflater, container, getText(R.string.LeaveGameQuestion), () -> {
            MainActivity activity = (MainActivity) getActivity();
            // The session lets go of the game first, so the menu only opens once leaving has been
            // requested.
            activity.session.leaveGame();
            activity.dispatch(Action.ONLINE_MENU);
        });
    }
}
