package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

/**
 * Asks before a moderation request on a player: kind 0 blocks the photo, 1 kicks from the room,
 * 2 deletes the account. The server carries it out only for the room's owner or an admin.
 */
public class PlayerActionDialog extends BaseDialog {
    private static final String[] commands = {"blockPhoto", "kick", "adminDeleteUser"};
    int playerId;
    int kind;

    public PlayerActionDialog(int playerId, int kind) {
        this.playerId = playerId;
        this.kind = kind;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        return yesNoView(inflater, container, String.format(getResources().getStringArray(R.array.PlayerActionQuestions)[kind], activity.session.getPlayerName(playerId)),
                () -> activity.session.send(commands[kind], "userId", playerId));
    }
}
