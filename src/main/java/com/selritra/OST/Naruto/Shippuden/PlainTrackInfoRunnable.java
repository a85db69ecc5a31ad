/*
 * Shows the track info dialog for a track with no fetched metadata: closes the progress dialog,
 * refreshes the controls, fills title and description from the item, blanks artist, album, year
 * and shoutcast, and flags the dialog as showing.
 */
package com.selritra.OST.Naruto.Shippuden;

final class PlainTrackInfoRunnable implements Runnable {
    final Audio535510 outer;
    final AudioItem item;

    PlainTrackInfoRunnable(Audio535510 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio535510.GET_TRACK_INFO_DIALOG);
        outer.updateControls();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio535510.TRACK_INFO_DIALOG);
    }
}
