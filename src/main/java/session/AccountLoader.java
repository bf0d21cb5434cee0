package session;

import java.io.DataInputStream;

/**
 * Reads account data of older saves. Saves of the current version hold none here.
 */
public class AccountLoader {
    public static void read(DataInputStream stream) {
    }
}
