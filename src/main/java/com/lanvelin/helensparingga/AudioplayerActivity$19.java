package com.lanvelin.helensparingga;

import android.widget.Toast;

// CHECKSTYLE:OFF
final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity player;

    AudioplayerActivity$19(final AudioplayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and a long toast is shown; no info dialog opens.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
