package app.online;

import com.karmangames.spades.R;

/**
 * How rated games change the rating.
 */
public class RatingExplanationDialog extends MessageDialog {
    public RatingExplanationDialog() {
        super(R.string.RatingRulesText);
    }
}
