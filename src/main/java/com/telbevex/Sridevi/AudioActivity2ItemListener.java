package com.telbevex.Sridevi;

/**
 * Passes metadata results for one item to the second audio activity.
 */
final class AudioActivity2ItemListener
        implements RemoteMetadataTask.ItemListener {
    final Audio277536 activity;
    final AudioItem item;

    AudioActivity2ItemListener(Audio277536 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 keep the returned HTML on the activity. All other codes are
        // ignored.
        switch (code) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
