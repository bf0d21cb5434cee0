package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

/**
 * Asks before the player gives up the seat and stays in the room watching.
 */
public class SitOutDialog extends BaseDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return yesNoView(inflater, container, getText(R.string.SitOutQuestion),
                () -> ((MainActivity) getActivity()).session.send("sitOut"));
    }
}
