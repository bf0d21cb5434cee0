package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class DisconnectedDialog extends BaseDialog {
    int reason;

    public DisconnectedDialog(int reason) {
        this.reason = reason;
    }
}
