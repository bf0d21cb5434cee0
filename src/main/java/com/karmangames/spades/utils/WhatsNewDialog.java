/*
 * Inflates the plain text dialog layout and fills its text view with the text the activity's
 * navigator builds for what's new. The OK button only dismisses the dialog.
 */
package com.karmangames.spades.utils;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

/**
 * The welcome text on a first start, or what changed since the saved version.
 */
public class WhatsNewDialog extends BaseDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_text, container, false);
        TextView text = result.findViewById(R.id.text);
        // Without a scrolling movement method, a text longer than the view would be cut off at its
        // height instead of scrolling inside the dialog.
        text.setMovementMethod(new ScrollingMovementMethod());
        text.setText(((MainActivity) getActivity()).navigator.getWhatsNewText());
        result.findViewById(R.id.button_ok).setOnClickListener(v -> dismiss());
        return result;
    }
}
