/*
 * A yes/no dialog about a newer app version whose yes dispatches Action.RATE; when required is
 * set, the no button is hidden, so yes is the only answer offered.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

import app.navigation.Action;

/**
 * Tells of a newer version; yes opens its store page. A required update offers no "no".
 */
public class UpdateVersionDialog extends BaseDialog {
    boolean required;

    public UpdateVersionDialog(boolean required) {
        this.required = required;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = yesNoView(inflater, container, getText(R.string.UpdateVersion),
                () -> ((MainActivity) getActivity()).dispatch(Action.RATE));
        // GONE rather than INVISIBLE, so the hidden no button leaves no empty space in the layout.
        result.findViewById(R.id.button_no).setVisibility(required ? View.GONE : View.VISIBLE);
        return result;
    }
}
