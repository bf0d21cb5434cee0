package com.karmangames.spades.utils;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.karmangames.spades.MainActivity;

/**
 * A dialog in the game's font.
 */
public class BaseDialog extends DialogFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity) getActivity()).navigator.applyTypeface(view);
    }

    /**
     * Dialogs take most of the screen's width, so their texts don't wrap into a narrow column.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
            getDialog().getWindow().setLayout(getResources().getDisplayMetrics().widthPixels * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
