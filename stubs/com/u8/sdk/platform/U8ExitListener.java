/*
 * Stand-in for the U8 SDK aggregation framework (outside code, not this project's): a small
 * working replacement of the members that the project calls.
 */
package com.u8.sdk.platform;

/** Called when the channel has no exit of its own, so the game exits itself. */
public interface U8ExitListener {
    void onGameExit();
}
