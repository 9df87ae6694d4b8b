package com.lanvelin.helensparingga;

// CHECKSTYLE:OFF
final class AudioplayerActivity$16 implements AudioLoader.Listener {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$16(final AudioplayerActivity player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(final AudioLoadResult response) {
        // The result is passed on together with the item this listener was created for.
        AudioplayerActivity.access$3300(player, item, response);
    }

    @Override
    public final void onError(final String uri, final int failure) {
        // Only error codes -3 and -1 remember the failed address.
        if (failure == -3 || failure == -1) {
            // Other codes leave failedUri unchanged, so any earlier value stays.
            player.failedUri = uri;
        }
    }
}
