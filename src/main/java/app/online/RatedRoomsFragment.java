package app.online;

public class RatedRoomsFragment extends RoomListFragment {
}
