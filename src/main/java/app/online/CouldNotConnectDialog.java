package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.R;

/**
 * The server could not be reached, or the connection is switched off in the settings.
 */
public class CouldNotConnectDialog extends MessageDialog {
    public CouldNotConnectDialog() {
        super(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = getString(R.string.CouldNotConnect);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
