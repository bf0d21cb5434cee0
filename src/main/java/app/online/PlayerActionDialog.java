package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(String.format(getResources().getStringArray(R.array.PlayerActionQuestions)[kind], activity.session.getPlayerName(playerId)));
        result.findViewById(R.id.button_install).setVisibility(View.GONE);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            activity.session.send(commands[kind], "userId", playerId);
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
