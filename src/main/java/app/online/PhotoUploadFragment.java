package app.online;

import android.net.Uri;
import androidx.fragment.app.Fragment;
import com.karmangames.spades.utils.BaseFragment;

public class PhotoUploadFragment extends BaseFragment {
    Fragment previousScreen;
    Uri picked;

    public PhotoUploadFragment(Fragment previousScreen, Uri picked) {
        this.previousScreen = previousScreen;
        this.picked = picked;
    }
}
