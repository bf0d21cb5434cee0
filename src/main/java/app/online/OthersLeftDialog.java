/*
 * Reuses the message dialog with a fixed text and replaces its OK action, so that besides closing
 * it leaves the session's game and returns to the online menu.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import app.navigation.Action;

/**
 * The other players have left the game; OK leaves the room for the online menu.
 */
public class OthersLeftDialog extends MessageDialog {
    public OthersLeftDialog() {
        super(R.string.OthersHaveLeft);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // The new listener replaces the plain dismiss set in MessageDialog.onCreateView, which is
        // why super runs first.
        result.findViewById(R.id.button_ok).setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            activity.session.leaveGame();
            activity.dispatch(Action.ONLINE_MENU);
            dismiss();
        });
        return result;
    }
}
