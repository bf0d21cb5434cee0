package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class BanPlayerDialog extends BaseDialog {
    int playerId;

    public BanPlayerDialog(int playerId) {
        this.playerId = playerId;
    }
}
