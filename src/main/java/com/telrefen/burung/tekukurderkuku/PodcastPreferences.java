/*
 * Reads settings from the package's default preferences file, the one named after the package plus
 * "_preferences".
 */
package com.telrefen.burung.tekukurderkuku;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "PLAYER_TYPE" in the default preferences, STREAM when none is
     * stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType.
        return PlayerType.valueOf(name);
    }
}
