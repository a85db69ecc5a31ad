/*
 * Receives the metadata loaded for a track and shows it in the track info dialog, taking title and
 * description from the item and artist, album and year from the metadata.
 */
package com.selritra.OST.Naruto.Shippuden;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio535510 outer;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio535510 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // The progress dialog is dismissed before the track info dialog shows.
        outer.removeDialog(Audio535510.GET_TRACK_INFO_DIALOG);
        outer.updateControls();
        outer.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year left blank.
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked on this path whether or not metadata arrived.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio535510.TRACK_INFO_DIALOG);
    }
}
