/*
 * Shows the shared yes/no layout; yes posts NEW_GAME to the navigator and closes, and no only
 * closes.
 */
package com.karmangames.spades.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import app.navigation.Action;

/**
 * Asks before a new game replaces the one in progress.
 */
public class NewGameDialog extends BaseDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action is posted before dismiss runs in yesNoView, so the new game starts through
        // the navigator after the dialog has closed.
        return yesNoView(inflater, container, getText(R.string.NewGameQuestion),
                () -> ((MainActivity) getActivity()).dispatch(Action.NEW_GAME));
    }
}
