/*
 * Names the one playback mode. Its ordinal travels in extras, so add new constants only at the
 * end.
 */
package com.mivorio.dev842139.app1073262;

/**
 * How AudioService plays a track. The PLAYER_TYPE extra of the service's Intents and broadcasts
 * carries its ordinal.
 */
public enum PlayerType {
    STREAM
}
