/*
 * Profile editing for the signed-in player. The nickname field starts with the player's current
 * name, and one click handler serves all three buttons. Change name is refused with a
 * CantChangeName message while a games-played limit is set and not yet reached; otherwise the new
 * name goes to the session. Change password sends the old and new passwords and shows the
 * connecting cover. Delete account posts the delete dialog with the session's user. Back goes to
 * the online menu.
 */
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
import app.session.GameSession;
import app.session.NameChangeState;

/**
 * The signed-in player's nickname and password, and deleting the account.
 */
public class EditProfileFragment extends BaseFragment implements View.OnClickListener, BackPressListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.edit_profile, container, false);
        GameSession session = ((MainActivity) getActivity()).session;
        ((EditText) rootView.findViewById(R.id.edit_nickname)).setText(session.getPlayerName(session.getMyId()));
        rootView.findViewById(R.id.button_change_name).setOnClickListener(this);
        rootView.findViewById(R.id.button_change_password).setOnClickListener(this);
        rootView.findViewById(R.id.button_delete_account).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        GameSession session = activity.session;
        if (v.getId() == R.id.button_change_name) {
            // The same games-played gate as the settings screen's nickname.
            NameChangeState nameChange = session.nameChange;
            // A limit of 0 means there is no gate. With a limit of 10 and a count of 4, the
            // message shows 10 and 4; once the count reaches 10, the change goes through.
            if (nameChange.limit > 0 && nameChange.count < nameChange.limit)
                activity.dispatchText(Action.DIALOG_SHOW_TEXT, getString(R.string.CantChangeName, nameChange.limit, nameChange.count));
            else
                session.changeName(LoginFragment.text(rootView, R.id.edit_nickname));
        }
        // These are separate ifs rather than else-ifs; the button ids differ, so only one branch
        // runs per click.
        if (v.getId() == R.id.button_change_password) {
            session.changePassword(LoginFragment.text(rootView, R.id.edit_password), LoginFragment.text(rootView, R.id.new_password));
            // CONNECTING covers the screen while the session waits for the server to handle the
            // password change.
            activity.dispatch(Action.CONNECTING);
        }
        if (v.getId() == R.id.button_delete_account)
            activity.navigator.postAction(Action.DIALOG_DELETE_ACCOUNT, session.user);
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).dispatch(Action.ONLINE_MENU);
        // Returning true consumes the Back press, so only the ONLINE_MENU dispatch happens.
        return true;
    }
}
