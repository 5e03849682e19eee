package player;

/**
 * The player that the controls and their listeners act on. VideoPlayerView is the only one, and
 * the listeners cast to it.
 */
public interface PlayerHost {
}
