package app.online;

import com.karmangames.spades.utils.BaseDialog;
import session.UserAccount;

public class DeleteAccountDialog extends BaseDialog {
    UserAccount account;

    public DeleteAccountDialog(UserAccount account) {
        this.account = account;
    }
}
