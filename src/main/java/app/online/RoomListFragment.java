package app.online;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.navigation.Action;
import sfs2x.client.entities.Room;

/**
 * A screen listing the rooms of a group as the session last heard of them; a tap shows a room's
 * lobby, the button above the list starts a game. ROOM_CHANGES tells it that a room changed (id),
 * or the whole list (0): either way the list is shown again from the session's rooms.
 */
public class RoomListFragment extends BaseFragment implements BackPressListener {
    private final String group;
    private final int title, buttonText;
    private final List<Room> listed = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    RoomListFragment(String group, int title, int buttonText) {
        this.group = group;
        this.title = title;
        this.buttonText = buttonText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.room_list, container, false);
        ((TextView) rootView.findViewById(R.id.text)).setText(title);
        Button start = rootView.findViewById(R.id.button_start);
        start.setText(buttonText);
        start.setOnClickListener(v -> start((MainActivity) getActivity()));
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = rootView.findViewById(R.id.room_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                ((MainActivity) getActivity()).navigator.postAction(Action.ROOM_DETAILS, listed.get(position)));
        onRoomChanged(0);
        return rootView;
    }

    /** The button above the list. */
    void start(MainActivity activity) {
    }

    public void onRoomChanged(int id) {
        if (adapter == null || !isAdded())
            return;
        listed.clear();
        adapter.clear();
        for (Room room : ((MainActivity) getActivity()).session.rooms.values()) {
            if (room.getGroupId().equals(group)) {
                listed.add(room);
                adapter.add(getString(R.string.RoomRow, room.getName(), room.getSeatedCount()));
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).dispatch(Action.ONLINE_MENU);
        return true;
    }
}
