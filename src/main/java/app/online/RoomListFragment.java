package app.online;

import com.karmangames.spades.utils.BaseFragment;

/**
 * A screen listing rooms. id is the room that changed, 0 for the whole list.
 */
public class RoomListFragment extends BaseFragment {
    public void onRoomChanged(int id) {
    }
}
