package unnamed;

/**
 * How the player plays podcast episodes; the ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
