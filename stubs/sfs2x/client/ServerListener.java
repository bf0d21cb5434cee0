/*
 * Replacement of the game-server client library's classes (package sfs2x.client), written for this
 * project because no registry serves that library: only the members the project calls.
 * ServerListener: receives the answers and pushed events of a SmartFox client (see SmartFox for
 * the list and for the thread it is called on).
 */
package sfs2x.client;

public interface ServerListener {
    void onEvent(ServerEvent event);
}
