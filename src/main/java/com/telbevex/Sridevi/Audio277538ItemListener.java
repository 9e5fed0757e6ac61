package com.telbevex.Sridevi;

import com.telbevex.Sridevi.RemoteMetadataTask.ItemListener;

/**
 * Keeps the item so the result can be shown against it. Only ERROR_HTTP_STATUS and
 * ERROR_NO_STATUS_LINE keep the failed stream URI; other codes are dropped.
 */
final class Audio277538ItemListener implements ItemListener {

        private final Audio277538 outer;
        private final AudioItem item;
        
        Audio277538ItemListener(Audio277538 outer, AudioItem item) {
                this.outer = outer;
                this.item = item;
        }
        
        @Override
        public final void onItemResult(ItemResult result) {
                outer.showTrackInfoDialog(item, result);
        }

        @Override
        public final void onError(String uri, int error) {
                switch (error) {
                        case RemoteMetadataTask.ERROR_HTTP_STATUS:                                
                        case RemoteMetadataTask.ERROR_NO_STATUS_LINE:
                                // Keeps only the latest URI and overwrites any earlier value.
                                outer.lastFailedStreamUri = uri;
                                break;
                        default:
                                break;
                }
        }
        
}
