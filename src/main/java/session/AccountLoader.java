package session;

import java.io.DataInputStream;

/**
 * The account block of the save. No save that this version writes or imports holds account data at
 * this point (SaveManager reads the legacy account flags itself), so nothing is read.
 */
public class AccountLoader {
    public static void read(DataInputStream stream) {
    }
}
