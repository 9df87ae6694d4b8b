package com.lanvelin.helensparingga;

// CHECKSTYLE:OFF
final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(final AudioplayerActivity player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo mediaData) {
        // Dialog 3 is removed before the info dialog is filled and shown.
        player.removeDialog(3);

        AudioplayerActivity.access$5300(player);

        player.dialogTitle = item.title;
        // Null track info still opens the dialog, with album, artist and genre blank, not left
        // over from an earlier track.
        if (mediaData != null) {
            player.dialogAlbum = mediaData.album;
            player.dialogArtist = mediaData.artist;
            player.dialogGenre = mediaData.genre;
        } else {
            player.dialogAlbum = "";
            player.dialogArtist = "";
            player.dialogGenre = "";
        }
        player.dialogNote = "";
        player.dialogUrl = item.url;

        AudioplayerActivity.access$5100(player);
        player.showingTrackInfo = true;
        AudioplayerActivity.access$5500(player);
        player.showDialog(2);
    }
}
