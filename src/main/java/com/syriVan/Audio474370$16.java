package com.syriVan;

/**
 * Shows stream info for one item once it loads.
 */
final class Audio474370$16 implements StreamInfoTask.LoadListener {

    final Audio474370 this$0;
    final AudioItem val$item;

    Audio474370$16(Audio474370 Audio474370, AudioItem audioitem) {
        this$0 = Audio474370;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(StreamStats streamstats) {
        this$0.showTrackInfo(val$item, streamstats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message. Other codes are dropped with no visible change.
        if (i == -3 || i == -1)
            this$0.lastErrorHtml = s;
    }
}
