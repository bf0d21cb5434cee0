package app.session;

public class CardGame {
    public boolean online;

    public boolean isObserver() {
        return false;
    }
}
