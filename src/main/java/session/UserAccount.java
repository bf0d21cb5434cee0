package session;

/**
 * The signed-in account. accountFlags comes from saves of versions 39 to 79.
 */
public class UserAccount {
    public static int accountFlags;
    public int id;
    public String name;
}
