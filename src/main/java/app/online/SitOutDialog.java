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
 * Asks before the player gives up the seat and stays in the room watching.
 */
public class SitOutDialog extends BaseDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(R.string.SitOutQuestion);
        result.findViewById(R.id.button_install).setVisibility(View.GONE);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            ((MainActivity) getActivity()).session.send("sitOut");
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
