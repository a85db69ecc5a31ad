package com.selritra.OST.Naruto.Shippuden;

final class Audio535510$17 implements MetadataCallback {
    final Audio535510 outer;
    final AudioItem item;

    Audio535510$17(Audio535510 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is dismissed before dialog 2 shows the track info.
        outer.removeDialog(3);
        outer.updateControls();
        outer.trackInfoTitle = item.title;
        // Without metadata the fields are set to empty strings, so the previous track's artist,
        // album and year never show.
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
