package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseDialog;

import session.UserAccount;

/**
 * Asks before the signed-in account is deleted on the server; the session then signs out.
 */
public class DeleteAccountDialog extends BaseDialog {
    UserAccount account;

    public DeleteAccountDialog(UserAccount account) {
        this.account = account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_yes_no_install, container, false);
        ((TextView) result.findViewById(R.id.text)).setText(getString(R.string.DeleteAccountQuestion, account.name));
        result.findViewById(R.id.button_install).setVisibility(View.GONE);
        result.findViewById(R.id.button_yes).setOnClickListener(v -> {
            ((MainActivity) getActivity()).session.deleteAccount();
            dismiss();
        });
        result.findViewById(R.id.button_no).setOnClickListener(v -> dismiss());
        return result;
    }
}
