package com.karmangames.spades.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import app.navigation.Action;

/**
 * Offers e-mail support.
 */
public class SupportDialog extends BaseDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(R.string.SupportQuestion);
        result.findViewById(R.id.button_install).setVisibility(View.GONE);
        ((Button) result.findViewById(R.id.button_yes)).setText(R.string.SendEmail);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            // Non-zero: the mail asks for help.
            ((MainActivity) getActivity()).dispatch(Action.SEND_EMAIL, 1);
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
