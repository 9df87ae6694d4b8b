package com.lanvelin.helensparingga;

// CHECKSTYLE:OFF
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(final AudioplayerActivity player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available: title and url come from the item, and every other
        // field is blank.
        player.removeDialog(3);

        AudioplayerActivity.access$5300(player);
        // Unlike the listener with track info, access$5500 runs here before the fields are set.
        AudioplayerActivity.access$5500(player);

        player.dialogTitle = item.title;
        player.dialogAlbum = "";
        player.dialogArtist = "";
        player.dialogGenre = "";
        player.dialogNote = "";
        player.dialogUrl = item.url;

        AudioplayerActivity.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
