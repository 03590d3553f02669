package com.mivorio.dev905094.app1036326;

/**
 * How a podcast is played.
 */
public enum PlayerType {
    /**
     * STREAM is the only way of playing.
     */
    STREAM
}
