/*
 * Fills Audio474370's track-info fields from the tags read for one item, then shows dialog 2. The
 * title and description come from the item; the artist, album and year come from the tags.
 */
package com.syriVan;

/**
 * Fills and shows track-info dialog 2 for the captured item, replacing dialog 3.
 */
final class Audio474370_TrackInfoCallback implements TrackInfoListener {

    final Audio474370 activity;
    final AudioItem item;

    Audio474370_TrackInfoCallback(Audio474370 audioActivity, AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        // Dialog 3 is dismissed and discarded before dialog 2 is shown.
        activity.removeDialog(3);
        // Both pending fields are cleared, so the activity keeps no reference to the finished
        // lookup.
        activity.pendingInfoTask = null;
        activity.pendingItem = null;
        // The title argument is not used; item.title is shown instead.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields must be assigned before showDialog(2), whose onPrepareDialog binds them.
        activity.showingTrackInfo = true;
        // The scroll position is reset so dialog 2 opens at its top for the new track.
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }
}
