/*
 * Enum with a single constant: STREAM is the only player type defined.
 */
package com.telrefen.burung.tekukurderkuku;

/**
 * How remote tracks are played; STREAM plays them from their address.
 */
enum PlayerType {
    STREAM
}
