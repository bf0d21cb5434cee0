package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class CouldNotConnectDialog extends BaseDialog {
}
