/*
 * Decodes the picked image through the content resolver, then crops its centred square and scales
 * it to SIZE by SIZE for a preview. The upload button compresses that square to JPEG and sends it
 * as an uploadPhoto request. Cancel and Back both return to previousScreen, or to the online menu
 * when there is none.
 */
package app.online;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;
import com.karmangames.spades.utils.BackPressListener;
import com.karmangames.spades.utils.BaseFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.navigation.Action;

/**
 * The picture picked for the own photo, cut to a square of SIZE pixels; "use" uploads it. Either
 * way the screen it was picked from comes back, and it shows the new photo once the server tells
 * every player of it.
 */
public class PhotoUploadFragment extends BaseFragment implements BackPressListener {
    static final int SIZE = 256;
    /**
     * May be null; onBackPressed then falls back to the online menu.
     */
    Fragment previousScreen;
    Uri picked;
    private Bitmap square;

    public PhotoUploadFragment(Fragment previousScreen, Uri picked) {
        this.previousScreen = previousScreen;
        this.picked = picked;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_photo, container, false);
        Bitmap bitmap = null;
        // Any failure to open or decode leaves bitmap null, and the check below treats that as an
        // unreadable picture.
        try (InputStream in = getActivity().getContentResolver().openInputStream(picked)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
        }
        // Only a decoded picture makes the upload button visible; otherwise an error text is
        // dispatched and the cancel button is the way out.
        if (bitmap == null) {
            ((MainActivity) getActivity()).dispatchText(Action.DIALOG_SHOW_TEXT, getString(R.string.CantReadPhoto));
        } else {
            // Example: a 400x300 image gives side 300 and a crop starting at x 50, y 0, which is
            // then scaled to 256x256 with filtering.
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            square = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side), SIZE, SIZE, true);
            ((ImageView) rootView.findViewById(R.id.photo)).setImageBitmap(square);
            rootView.findViewById(R.id.button_upload).setVisibility(View.VISIBLE);
        }
        rootView.findViewById(R.id.button_no).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.button_upload).setOnClickListener(v -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG quality 90 on the 0 to 100 scale.
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            MainActivity activity = (MainActivity) getActivity();
            // Back first, so the screen is there when the server tells of the new photo.
            onBackPressed();
            activity.session.send("uploadPhoto", "photo", out.toByteArray());
        });
        rootView.findViewById(R.id.button_no).setOnClickListener(v -> onBackPressed());
        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity) getActivity();
        if (previousScreen != null)
            activity.navigator.showScreen(previousScreen);
        else
            activity.dispatch(Action.ONLINE_MENU);
        return true;
    }
}
