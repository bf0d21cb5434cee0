package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class PlayerActionDialog extends BaseDialog {
    int playerId;
    int kind;

    public PlayerActionDialog(int playerId, int kind) {
        this.playerId = playerId;
        this.kind = kind;
    }
}
