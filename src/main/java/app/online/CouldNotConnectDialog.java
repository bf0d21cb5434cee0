package app.online;

import com.karmangames.spades.R;

/**
 * The server could not be reached, or the connection is switched off in the settings.
 */
public class CouldNotConnectDialog extends MessageDialog {
    public CouldNotConnectDialog() {
        super(R.string.CouldNotConnect);
    }
}
