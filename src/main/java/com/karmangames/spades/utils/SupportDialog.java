/*
 * Builds a yes/no prompt with BaseDialog.yesNoView and the support question. A yes dispatches
 * Action.SEND_EMAIL with argument 1 to the hosting MainActivity. The yes button is relabelled
 * after yesNoView returns, so its send-e-mail text replaces whatever label yesNoView gave it.
 */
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
 * Offers e-mail support.
 */
public class SupportDialog extends BaseDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Non-zero: the mail asks for help.
        View result = yesNoView(inflater, container, getText(R.string.SupportQuestion),
                () -> ((MainActivity) getActivity()).dispatch(Action.SEND_EMAIL, 1));
        ((Button) result.findViewById(R.id.button_yes)).setText(R.string.SendEmail);
        return result;
    }
}
