package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import app.game.SaveManager;
import app.navigation.Action;
import app.session.GameSession;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.invitation.Invitation;

/**
 * A room's lobby: its name, its seats with their players and its rules against the player's.
 * Outside the room it offers joining (SHOW_ROOM then shows the room in place). Inside, a tap takes
 * an empty seat of a friendly room or offers to give up the own one; another player's seat opens
 * the user menu.
 */
public class RoomLobbyFragment extends BaseFragment implements View.OnClickListener, BackPressListener {
    private static final int[] seatIds = {R.id.seat0, R.id.seat1, R.id.seat2, R.id.seat3};
    public Room room;

    public RoomLobbyFragment(Room room) {
        this.room = room;
    }

    /** The room of an invitation, resolved: as the session knows it now, null when it has gone. */
    public RoomLobbyFragment(Invitation invitation, MainActivity activity, boolean resolve) {
        room = resolve ? activity.session.rooms.get(invitation.getRoomId()) : invitation.getRoom();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.room_lobby, container, false);
        for (int id : seatIds)
            rootView.findViewById(id).setOnClickListener(this);
        rootView.findViewById(R.id.button_join).setOnClickListener(this);
        rootView.findViewById(R.id.button_leave).setOnClickListener(this);
        show();
        return rootView;
    }

    /** The player's room has changed (SHOW_ROOM). */
    public void refreshRoom(int roomId) {
        Room now = ((MainActivity) getActivity()).session.room;
        if (now != null && now.getId() == roomId) {
            room = now;
            show();
        }
    }

    private boolean inside() {
        Room mine = ((MainActivity) getActivity()).session.room;
        return mine != null && mine.getId() == room.getId();
    }

    private void show() {
        ((TextView) rootView.findViewById(R.id.text)).setText(room.getName());
        for (int i = 0; i < seatIds.length; i++) {
            User user = room.getSeatUser(i);
            ((TextView) rootView.findViewById(seatIds[i])).setText(user == null ? getString(R.string.EmptySeat) : user.getName());
        }
        GameSession.rulesOf(room).showDifferences(rootView, getResources(), SaveManager.options);
        rootView.findViewById(R.id.button_join).setVisibility(inside() ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.button_leave).setVisibility(inside() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        activity.sound.play(R.raw.click);
        if (v.getId() == R.id.button_join)
            activity.session.send("joinRoom", "roomId", room.getId());
        if (v.getId() == R.id.button_leave)
            activity.dispatch(Action.DIALOG_LEAVE_GAME);
        for (int i = 0; i < seatIds.length; i++) {
            if (v.getId() != seatIds[i])
                continue;
            int userId = room.getSeatUserId(i);
            if (userId != 0 && userId != activity.session.getMyId())
                activity.dispatch(Action.USER_MENU, userId);
            else if (inside() && room.getGroupId().equals("Friendly_Games") && userId == 0)
                activity.session.send("takeSeat", "seat", i);
            else if (inside() && room.getGroupId().equals("Friendly_Games"))
                activity.dispatch(Action.DIALOG_SIT_OUT);
        }
    }

    /** Inside the room Back asks before leaving it; outside it closes the lobby. */
    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (inside())
            activity.dispatch(Action.DIALOG_LEAVE_GAME);
        else
            activity.navigator.removeFragmentAndResumeGame(this);
        return true;
    }
}
