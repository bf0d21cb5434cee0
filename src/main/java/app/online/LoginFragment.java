package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import app.navigation.Action;

/**
 * Sign-in: a new nickname registers with the password typed, a known one needs its password. The
 * server's refusals come back as DIALOG_ERROR over this screen.
 */
public class LoginFragment extends BaseFragment implements BackPressListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login, container, false);
        rootView.findViewById(R.id.button_login).setOnClickListener(v -> ((MainActivity) getActivity()).session
                .signIn(text(rootView, R.id.edit_nickname), text(rootView, R.id.edit_password)));
        return rootView;
    }

    /** A field's text on one line and trimmed, as the settings screen reads its name fields. */
    static String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString().replace('\n', ' ').trim();
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).dispatch(Action.MENU);
        return true;
    }
}
