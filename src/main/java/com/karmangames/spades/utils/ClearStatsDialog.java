package com.karmangames.spades.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.common.StatsFragment;

import app.game.GameSettings;

/**
 * Asks before the statistics set on the screen is cleared.
 */
public class ClearStatsDialog extends BaseDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(R.string.ClearStatsQuestion);
        result.findViewById(R.id.button_install).setVisibility(View.GONE);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            MainActivity activity = (MainActivity) getActivity();
            // A game in progress counts as started, so its end keeps the ratios within 100%.
            GameSettings.getCurrent(activity).initFields(activity.game);
            activity.saveManager.save();
            Fragment screen = getParentFragmentManager().findFragmentById(R.id.container);
            if (screen instanceof StatsFragment)
                ((StatsFragment) screen).update();
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
