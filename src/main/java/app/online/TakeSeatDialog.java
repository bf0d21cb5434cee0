package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
        // Watching, the table shows the seats in the server's order.
        return yesNoView(inflater, container, getText(R.string.TakeSeatQuestion),
                () -> ((MainActivity) getActivity()).session.send("takeSeat", "seat", seat));
    }
}
