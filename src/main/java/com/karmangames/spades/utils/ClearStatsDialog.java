package com.karmangames.spades.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
        return yesNoView(inflater, container, getText(R.string.ClearStatsQuestion), () -> {
            MainActivity activity = (MainActivity) getActivity();
            // A game in progress counts as started, so its end keeps the ratios within 100%.
            GameSettings.getCurrent(activity).initFields(activity.game);
            activity.saveManager.save();
            Fragment screen = getParentFragmentManager().findFragmentById(R.id.container);
            if (screen instanceof StatsFragment)
                ((StatsFragment) screen).update();
        });
    }
}
