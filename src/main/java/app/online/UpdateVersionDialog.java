package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

import app.navigation.Action;

/**
 * Tells of a newer version; yes opens its store page. A required update offers no "no".
 */
public class UpdateVersionDialog extends BaseDialog {
    boolean required;

    public UpdateVersionDialog(boolean required) {
        this.required = required;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(R.string.UpdateVersion);
        result.findViewById(R.id.button_install).setVisibility(View.GONE);
        result.findViewById(R.id.button_no).setVisibility(required ? View.GONE : View.VISIBLE);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            ((MainActivity) getActivity()).dispatch(Action.RATE);
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
