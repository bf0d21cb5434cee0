/*
 * Asks for confirmation before deleting the given account. BaseDialog's yes/no view shows the
 * question with the account's name and is given the session's deleteAccount call as its yes
 * action.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
        // The account name is taken from the object passed to the constructor, not from the
        // session.
        return yesNoView(inflater, container, getString(R.string.DeleteAccountQuestion, account.name),
                () -> ((MainActivity) getActivity()).session.deleteAccount());
    }
}
