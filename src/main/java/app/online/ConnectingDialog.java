package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.R;
import com.karmangames.spades.utils.BaseFragment;

/**
 * Covers the screen while the session waits for the server; REMOVE_CONNECTING, a message or the
 * next screen takes it away.
 */
public class ConnectingDialog extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.connecting, container, false);
    }
}
