package app.online;

import com.karmangames.spades.utils.BaseFragment;

public class UserPhotoFragment extends BaseFragment {
    byte[] photo;
    int userId;

    public UserPhotoFragment(byte[] photo) {
        this.photo = photo;
    }

    public UserPhotoFragment(int userId) {
        this.userId = userId;
    }
}
