/*
 * Reuses the user_dialog layout to send an admin message. The prompt names the player, the ban
 * spinner is hidden and the yes button is relabelled Send. Send posts "adminMessage" with the
 * player id and the typed text, then closes; No only closes.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

/**
 * An admin writes to a player, who gets it as a message over whatever screen is open.
 */
public class AdminMessageDialog extends BaseDialog {
    int playerId;

    public AdminMessageDialog(int playerId) {
        this.playerId = playerId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        View result = inflater.inflate(R.layout.user_dialog, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(getString(R.string.AdminMessageTo, activity.session.getPlayerName(playerId)));
        // The layout is shared with the ban dialog, which hides the text field instead; here only
        // the spinner goes.
        result.findViewById(R.id.ban_spinner).setVisibility(View.GONE);
        ((Button) result.findViewById(R.id.button_yes)).setText(R.string.Send);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            // The dialog closes right after sending and does not wait for any answer from the
            // server.
            activity.session.send("adminMessage", "userId", playerId, "text", LoginFragment.text(result, R.id.edit_text));
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
