package com.telbevex.Sridevi;

/**
 * Passes metadata results for one item to Audio277533.
 */
final class Audio277533ItemListener
        implements RemoteMetadataTask.ItemListener {
    final Audio277533 activity;
    final AudioItem item;

    Audio277533ItemListener(Audio277533 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onItemResult(ItemResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // ERROR_NO_STATUS_LINE and ERROR_HTTP_STATUS keep the failed stream URI on the activity,
        // so it is not fetched again. Other codes are dropped silently.
        switch (code) {
            case RemoteMetadataTask.ERROR_HTTP_STATUS:
            case RemoteMetadataTask.ERROR_NO_STATUS_LINE:
                this.activity.lastFailedStreamUri = uri;
                break;
            default:
                break;
        }
    }
}
