package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class AdminMessageDialog extends BaseDialog {
    int playerId;

    public AdminMessageDialog(int playerId) {
        this.playerId = playerId;
    }
}
