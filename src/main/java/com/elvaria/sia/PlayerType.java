package com.elvaria.sia;

/**
 * Kinds of player. The ordinal travels as the com.elvaria.sia.extra.PLAYER_TYPE extra; STREAM is 0.
 */
public enum PlayerType {
    STREAM
}
