package com.karmangames.spades.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import app.navigation.Action;

/**
 * Asks once for a rating in the store. The navigator sets SaveManager.ratingGameCount to -1 when it
 * shows this, so it is not shown again whatever the answer.
 */
public class RateAppDialog extends BaseDialog {
    boolean offline;

    public RateAppDialog(boolean offline) {
        this.offline = offline;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = yesNoView(inflater, container, getText(R.string.RateQuestion), () -> answer(true));
        ((Button) result.findViewById(R.id.button_yes)).setText(R.string.RateNow);
        ((Button) result.findViewById(R.id.button_no)).setText(R.string.NotNow);
        result.findViewById(R.id.button_no).setOnClickListener(v -> {
            answer(false);
            dismiss();
        });
        return result;
    }

    private void answer(boolean rate) {
        MainActivity activity = (MainActivity) getActivity();
        if (rate)
            activity.dispatch(Action.RATE);
        // Offline this dialog took the place of the new game the player asked for.
        if (offline)
            activity.dispatch(Action.NEW_GAME);
    }
}
