package sound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;

import com.karmangames.spades.MainActivity;

import app.game.SaveManager;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Plays the game's short sounds at the sound volume setting, and the online voice chat: push to
 * talk records a clip and sends it to the table; clips of the others play at the talk volume.
 */
public class SoundEffects {
    /** Voice clips: 8000 Hz mono 16-bit PCM, at most five seconds. */
    private static final int RATE = 8000, MAX_CLIP = RATE * 2 * 5;
    private final Context context;
    private SoundPool pool;
    private final HashMap<Integer, Integer> loaded = new HashMap<>();
    /** The running recording; its thread ends when this changes. */
    private volatile AudioRecord recorder;
    private AudioTrack player;

    public SoundEffects(Context context) {
        this.context = context;
    }

    public void play(int rawResId) {
        if (pool == null) {
            pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        }
        Integer sound = loaded.get(rawResId);
        if (sound == null) {
            sound = pool.load(context, rawResId, 1);
            loaded.put(rawResId, sound);
        }
        float volume = SaveManager.soundVolume / 100f;
        pool.play(sound, volume, volume, 1, 0, 1);
    }

    /** The table asks for the microphone permission before it calls this. */
    @SuppressLint("MissingPermission")
    public void startVoice() {
        if (recorder != null)
            return;
        AudioRecord r = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, RATE);
        recorder = r;
        new Thread(() -> {
            byte[] clip = new byte[MAX_CLIP];
            int length = 0, read;
            r.startRecording();
            while (recorder == r && length < clip.length
                    && (read = r.read(clip, length, Math.min(RATE / 5, clip.length - length))) > 0)
                length += read;
            r.release();
            if (length > 0)
                ((MainActivity) context).session.send("voice", "clip", Arrays.copyOf(clip, length));
        }).start();
    }

    /** Safe to call every frame: it ends the recording, whose thread sends the clip. */
    public void stopVoice() {
        recorder = null;
    }

    /** A clip from another player; it cuts off the one still playing. */
    public synchronized void playVoice(byte[] clip) {
        if (player != null)
            player.release();
        player = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, clip.length, AudioTrack.MODE_STATIC);
        player.write(clip, 0, clip.length);
        player.setVolume(SaveManager.talkVolume / 100f);
        player.play();
    }
}
