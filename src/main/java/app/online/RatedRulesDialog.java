package app.online;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

import app.game.SaveManager;
import app.navigation.Action;
import app.session.GameSession;
import sfs2x.client.entities.Room;

/**
 * The rules of the rated room the player has just sat down in, against the player's own, before
 * the game: play stays in its lobby, leave gives the seat up again.
 */
public class RatedRulesDialog extends BaseDialog {
    Room room;

    public RatedRulesDialog(Room room) {
        this.room = room;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_room_rules, container, false);
        ((TextView) result.findViewById(R.id.rules)).setMovementMethod(new ScrollingMovementMethod());
        GameSession.rulesOf(room).showDifferences(result, getResources(), SaveManager.options);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> dismiss());
        result.findViewById(R.id.button_no).setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            activity.session.leaveGame();
            activity.dispatch(Action.ONLINE_MENU);
            dismiss();
        });
        return result;
    }
}
