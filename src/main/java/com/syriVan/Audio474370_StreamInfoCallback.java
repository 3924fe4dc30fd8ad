package com.syriVan;

/**
 * Shows stream info for one item once it loads.
 */
final class Audio474370_StreamInfoCallback implements StreamInfoListener {

    final Audio474370 this$0;
    final AudioItem val$item;

    Audio474370_StreamInfoCallback(Audio474370 Audio474370, AudioItem audioitem) {
        this$0 = Audio474370;
        val$item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamStats streamstats) {
        // No stats records the item's URI as the last failed one and shows empty stats.
        if (streamstats == null) {
            this$0.lastErrorHtml = val$item.url;
            streamstats = StreamStats.empty();
        }
        this$0.showTrackInfo(val$item, streamstats);
    }
}
