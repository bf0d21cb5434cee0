package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class LeaveGameDialog extends BaseDialog {
}
