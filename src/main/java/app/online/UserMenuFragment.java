/*
 * Menu of actions on one player, chosen by userId. onCreateView wires every button to this
 * fragment, hides buttons by who the player is (oneself, in a room, admin account), asks the
 * server for the profile and fills the view once through show(). show() reads only session state
 * (knownUsers, friends and black list), so it can be rerun at any time, and onPlayerChanged does
 * that. onClick maps the tapped button's id to an action dispatch or a session request.
 */
package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import app.navigation.Action;
import app.session.GameSession;
import sfs2x.client.entities.User;

/**
 * Another player: friends and black list, private chat, the photo, an invitation to the current
 * room, and for the room's owner or an admin the moderation. The profile is asked for on opening.
 */
public class UserMenuFragment extends BaseFragment implements View.OnClickListener, AvatarChangeListener, BackPressListener {
    /**
     * Parallel arrays: the button at index i dispatches the action at index i with userId, so both
     * must keep the same length and order, e.g. button_kick at index 2 dispatches
     * DIALOG_KICK_PLAYER.
     */
    private static final int[] buttonIds = {R.id.button_private_chat, R.id.button_view_photo, R.id.button_kick,
            R.id.button_block_photo, R.id.button_ban, R.id.button_delete_player, R.id.button_admin_message};
    private static final Action[] buttonActions = {Action.CHAT, Action.USER_PHOTO, Action.DIALOG_KICK_PLAYER,
            Action.DIALOG_BLOCK_PHOTO, Action.DIALOG_BAN_PLAYER, Action.DIALOG_ADMIN_DELETE_PLAYER, Action.DIALOG_ADMIN_MESSAGE};
    /** Shown only to an admin. */
    private static final int[] adminIds = {R.id.button_block_photo, R.id.button_ban, R.id.button_delete_player, R.id.button_admin_message};
    /**
     * The player this menu is about; comparing it with session.getMyId() tells whether the menu
     * shows oneself.
     */
    int userId;

    public UserMenuFragment(int userId) {
        this.userId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_menu, container, false);
        GameSession session = ((MainActivity) getActivity()).session;
        // Every button shares this fragment as its listener; onClick tells them apart only by view
        // id.
        for (int id : buttonIds)
            rootView.findViewById(id).setOnClickListener(this);
        rootView.findViewById(R.id.button_friend).setOnClickListener(this);
        rootView.findViewById(R.id.button_block).setOnClickListener(this);
        rootView.findViewById(R.id.button_invite).setOnClickListener(this);
        // Oneself: only the photo.
        boolean other = userId != session.getMyId();
        for (int id : new int[]{R.id.button_friend, R.id.button_block, R.id.button_private_chat})
            rootView.findViewById(id).setVisibility(other ? View.VISIBLE : View.GONE);
        // The server decides whether one may kick: the room's owner or an admin.
        rootView.findViewById(R.id.button_invite).setVisibility(other && session.room != null ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.button_kick).setVisibility(other && session.room != null ? View.VISIBLE : View.GONE);
        // Moderation needs both another player and an admin session; for oneself these stay hidden
        // even for an admin.
        for (int id : adminIds)
            rootView.findViewById(id).setVisibility(other && session.admin ? View.VISIBLE : View.GONE);
        // The answer for another player is stored in knownUsers by the session, after which show()
        // can fill in the name and rating.
        session.send("getProfile", "userId", userId);
        show();
        return rootView;
    }

    private void show() {
        MainActivity activity = (MainActivity) getActivity();
        // show() can be reached through onPlayerChanged before the view exists or after the
        // fragment has left its activity, so it does nothing then.
        if (activity == null || rootView == null)
            return;
        GameSession session = activity.session;
        User u = session.knownUsers.get(userId);
        // Until the player is in knownUsers the text keeps the layout's own content, while the
        // photo and the two button labels are still set.
        if (u != null)
            ((TextView) rootView.findViewById(R.id.text)).setText(getString(R.string.PlayerInfo, u.getName(), u.getRating(), u.getGamesPlayed()));
        ((ImageView) rootView.findViewById(R.id.photo)).setImageBitmap(PlayerListFragment.photoOf(activity, u));
        ((Button) rootView.findViewById(R.id.button_friend)).setText(session.isListed(userId, true) ? R.string.RemoveFriend : R.string.AddFriend);
        ((Button) rootView.findViewById(R.id.button_block)).setText(session.isListed(userId, false) ? R.string.Unblock : R.string.Block);
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        GameSession session = activity.session;
        // Every button plays the click, including the friend, block and invite buttons handled
        // below.
        activity.sound.play(R.raw.click);
        // The chat may be open under this menu already.
        if (v.getId() == R.id.button_private_chat)
            onBackPressed();
        // For the private chat, the menu has already been closed above before CHAT is dispatched
        // here.
        for (int i = 0; i < buttonIds.length; i++) {
            if (v.getId() == buttonIds[i])
                activity.dispatch(buttonActions[i], userId);
        }
        // The label and the request both come from the current list; the server's answer replaces
        // the session's lists, after which show() relabels the button.
        if (v.getId() == R.id.button_friend)
            session.send(session.isListed(userId, true) ? "removeFriend" : "addFriend", "userId", userId);
        if (v.getId() == R.id.button_block)
            session.send(session.isListed(userId, false) ? "removeFromBlackList" : "addToBlackList", "userId", userId);
        if (v.getId() == R.id.button_invite)
            session.send("invite", "userId", userId);
    }

    @Override
    public void onPlayerChanged(int id) {
        // Any id reruns show(), which rereads everything, so a change to another player only costs
        // a redundant refresh.
        show();
    }
}
