package app.online;

public class FriendlyGamesFragment extends RoomListFragment {
}
