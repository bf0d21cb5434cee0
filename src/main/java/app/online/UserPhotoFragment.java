/*
 * Shows one player's photo full size, either decoded from bytes handed in or, when built with a
 * user id, taken from the renderer's scaled bitmap under that player's avatar key. onCreateView
 * inflates the layout and calls show(); onPlayerChanged calls show() again for that same id while
 * no bytes were given, so a photo arriving later replaces what was shown.
 */
package app.online;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import app.navigation.BaseScreen;

/**
 * A player's photo, large: given as bytes, or the photo of player userId, which the image cache
 * fetches and this screen shows once it has come. A tap or Back closes it.
 */
public class UserPhotoFragment extends BaseFragment implements AvatarChangeListener, BackPressListener {
    /**
     * A non-null photo selects the bytes path; with that constructor userId stays 0.
     */
    byte[] photo;
    int userId;

    public UserPhotoFragment(byte[] photo) {
        this.photo = photo;
    }

    public UserPhotoFragment(int userId) {
        this.userId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_photo, container, false);
        rootView.setOnClickListener(v -> onBackPressed());
        show();
        return rootView;
    }

    private void show() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || rootView == null)
            return;
        // The side is three quarters of the shorter screen edge, e.g. 1080 by 1920 gives 1080 * 3
        // / 4 = 810 pixels.
        Bitmap bitmap = photo != null ? BitmapFactory.decodeByteArray(photo, 0, photo.length)
                : activity.renderer.getScaledBitmap(activity.session.getAvatarKey(userId), Math.min(BaseScreen.screenWidth, BaseScreen.screenHeight) * 3 / 4);
        ((ImageView) rootView.findViewById(R.id.photo)).setImageBitmap(bitmap);
    }

    @Override
    public void onPlayerChanged(int id) {
        if (photo == null && id == userId)
            show();
    }
}
