/*
 * Reuses the user_dialog layout to ban a player. The text field is hidden and the spinner lists
 * R.array.BanDurations. Yes sends "ban" with the player id and the hours for the chosen row, then
 * closes; No only closes.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

/**
 * An admin bans a player for the time picked; the server drops the player and refuses the login.
 */
public class BanPlayerDialog extends BaseDialog {
    /** In the order of R.array.BanDurations; 0 is for good. */
    private static final int[] hours = {24, 24 * 7, 0};
    int playerId;

    public BanPlayerDialog(int playerId) {
        this.playerId = playerId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity activity = (MainActivity) getActivity();
        View result = inflater.inflate(R.layout.user_dialog, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(getString(R.string.BanQuestion, activity.session.getPlayerName(playerId)));
        // A ban carries only a duration, so the free-text field is not shown.
        result.findViewById(R.id.edit_text).setVisibility(View.GONE);
        Spinner spinner = result.findViewById(R.id.ban_spinner);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.BanDurations)));
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            // The spinner position indexes hours directly: row 0 sends 24, row 1 sends 168 (24 *
            // 7) and row 2 sends 0. For this reason hours must match BanDurations in length and
            // order.
            activity.session.send("ban", "userId", playerId, "hours", hours[spinner.getSelectedItemPosition()]);
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
