package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.R;

/**
 * How rated games change the rating.
 */
public class RatingExplanationDialog extends MessageDialog {
    public RatingExplanationDialog() {
        super(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = getString(R.string.RatingRulesText);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
