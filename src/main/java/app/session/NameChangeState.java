package app.session;

/**
 * A gate by games played: while limit is positive and count (games played) is below it, the
 * player can't change the nickname or use voice chat in rated games.
 */
public class NameChangeState {
    public int limit;
    public int count;
}
