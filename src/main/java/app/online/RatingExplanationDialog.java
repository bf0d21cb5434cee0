package app.online;

import com.karmangames.spades.utils.BaseDialog;

public class RatingExplanationDialog extends BaseDialog {
}
