package app.online;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.utils.BaseFragment;

import sfs2x.client.entities.Room;
import sfs2x.client.entities.invitation.Invitation;

public class RoomLobbyFragment extends BaseFragment {
    public Room room;

    public RoomLobbyFragment(Room room) {
        this.room = room;
    }

    public RoomLobbyFragment(Invitation invitation, MainActivity activity, boolean resolve) {
    }

    public void refreshRoom(int roomId) {
    }
}
