package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class UpdateVersionDialog extends BaseDialog {
    boolean fromMenu;

    public UpdateVersionDialog(boolean fromMenu) {
        this.fromMenu = fromMenu;
    }
}
