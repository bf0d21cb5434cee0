package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class OthersLeftDialog extends BaseDialog {
}
