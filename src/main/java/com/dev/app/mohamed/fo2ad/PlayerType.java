/*
 * Has one constant, STREAM; no other audio source exists here.
 */
package com.dev.app.mohamed.fo2ad;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
  STREAM
}
