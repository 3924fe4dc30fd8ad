/*
 * Bridges a stream-info result for one AudioItem to Audio474370.showTrackInfo. From this path,
 * showTrackInfo never receives null.
 */
package com.syriVan;

/**
 * Shows stream info for one item once it loads.
 */
final class Audio474370_StreamInfoCallback implements StreamInfoListener {

    final Audio474370 activity;
    final AudioItem item;

    Audio474370_StreamInfoCallback(Audio474370 audioActivity, AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamStats stats) {
        // No stats records the item's URI as the last failed one and shows empty stats.
        if (stats == null) {
            // The item's url is recorded, because with null stats there is nothing else to take a
            // url from.
            activity.lastFailedStreamUrl = item.url;
            // Null is replaced with StreamStats.empty(), so showTrackInfo needs no null case for
            // this path.
            stats = StreamStats.empty();
        }
        activity.showTrackInfo(item, stats);
    }
}
