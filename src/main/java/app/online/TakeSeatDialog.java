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
 * Offers a player who watches a friendly game the empty seat tapped on the table.
 */
public class TakeSeatDialog extends BaseDialog {
    int seat;

    public TakeSeatDialog(int seat) {
        this.seat = seat;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(R.string.TakeSeatQuestion);
        result.findViewById(R.id.button_install).setVisibility(View.GONE);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            // Watching, the table shows the seats in the server's order.
            ((MainActivity) getActivity()).session.send("takeSeat", "seat", seat);
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
