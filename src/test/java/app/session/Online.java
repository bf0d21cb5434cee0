package app.session;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.karmangames.spades.MainActivity;
import com.karmangames.spades.R;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.navigation.Action;
import app.online.LoginFragment;

/**
 * What the online tests share: letting the session settle, and signing in through the login screen.
 */
public class Online {
    /**
     * Lets the session's background requests finish and the main thread run what they posted,
     * rounds times, each moving the clock on by step.
     */
    public static void settle(MainActivity activity, int rounds, Duration step) {
        for (int i = 0; i < rounds; i++) {
            CountDownLatch done = new CountDownLatch(1);
            activity.component.gameExecutor.execute(done::countDown);
            try {
                assertTrue(done.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    /** The first fragment of a type. */
    public static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    /** Types into the login screen, which ONLINE pushes, and taps its button. */
    public static void signIn(MainActivity activity, String name, String password, Runnable settle) {
        activity.dispatch(Action.ONLINE);
        settle.run();
        LoginFragment login = shown(activity, LoginFragment.class);
        ((EditText) login.getView().findViewById(R.id.edit_nickname)).setText(name);
        ((EditText) login.getView().findViewById(R.id.edit_password)).setText(password);
        login.getView().findViewById(R.id.button_login).performClick();
        settle.run();
    }
}
