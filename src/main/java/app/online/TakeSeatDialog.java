package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class TakeSeatDialog extends BaseDialog {
    int seat;

    public TakeSeatDialog(int seat) {
        this.seat = seat;
    }
}
