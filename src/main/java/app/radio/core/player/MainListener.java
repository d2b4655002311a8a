package app.radio.core.player;

/**
 * The activity that PlayerService reports to (MainActivity).
 */
public interface MainListener {
}
