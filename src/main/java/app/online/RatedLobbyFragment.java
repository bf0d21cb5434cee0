package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.karmangames.spades.MainActivity;

import sfs2x.client.entities.Room;

/**
 * The lobby of the rated room the player sits in, while the server fills its table; RATED_LOBBY
 * shows it again whenever the room changes.
 */
public class RatedLobbyFragment extends RoomLobbyFragment {
    public RatedLobbyFragment() {
        super((Room) null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        room = ((MainActivity) getActivity()).session.room;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
