/*
 * Shows why the server ended the session, using MessageDialog with a text chosen from
 * R.array.DisconnectReasons by reason. OK goes to the main menu and then closes.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import app.navigation.Action;

/**
 * The server dropped the session; reason indexes R.array.DisconnectReasons. OK returns to the menu.
 */
public class DisconnectedDialog extends MessageDialog {
    int reason;

    public DisconnectedDialog(int reason) {
        // No fixed text is passed here; the text is chosen from reason when the view is built.
        super(null);
        this.reason = reason;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // text is set before super.onCreateView is called. reason must be a valid index into
        // DisconnectReasons; for example, 0 picks the first entry.
        text = getResources().getStringArray(R.array.DisconnectReasons)[reason];
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // This replaces the OK listener on the view returned by super, so OK also dispatches MENU
        // before dismissing.
        result.findViewById(R.id.button_ok).setOnClickListener(v -> {
            ((MainActivity) getActivity()).dispatch(Action.MENU);
            dismiss();
        });
        return result;
    }
}
