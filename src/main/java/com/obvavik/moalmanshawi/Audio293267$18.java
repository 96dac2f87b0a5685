package com.obvavik.moalmanshawi;

/**
 * Opens dialog 2 without resolved info, showing only the item's title and description, with the
 * other fields empty.
 */
final class Audio293267$18 implements Runnable {

    final Audio293267 outer;
    final AudioItem item;

    Audio293267$18(Audio293267 audio, AudioItem realItem)
    {
        outer = audio;
        item = realItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio293267.resetTrackInfo(outer);
        Audio293267.refreshTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio293267.updateTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
