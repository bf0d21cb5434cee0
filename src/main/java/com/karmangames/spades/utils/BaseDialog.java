package com.karmangames.spades.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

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

    /**
     * The view of a yes/no question: yes runs onYes and closes, no closes.
     */
    protected View yesNoView(LayoutInflater inflater, ViewGroup container, CharSequence text, Runnable onYes) {
        View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(text);
        result.findViewById(R.id.button_install).setVisibility(View.GONE);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            onYes.run();
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
