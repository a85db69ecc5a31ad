/*
 * Relays a track info download to the Audio535510 screen: a result goes to showTrackInfo with the
 * item given at construction, and an error only ever touches lastErrorHtml.
 */
package com.selritra.OST.Naruto.Shippuden;

final class TrackInfoDownloadListener implements Downloader.Listener {
    final Audio535510 outer;
    final AudioItem item;

    TrackInfoDownloadListener(Audio535510 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message text. Other codes are dropped.
        if (i != -3 && i != -1) {
            return;
        }
        outer.lastErrorHtml = s;
    }
}
