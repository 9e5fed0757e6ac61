package com.telbevex.Sridevi;

import com.telbevex.Sridevi.RemoteMetadataTask.ItemListener;

/**
 * Keeps the item so the result can be shown against it. Only error codes -3 and -1 keep the failed
 * stream URI; other codes are dropped.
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
                        case -3:                                
                        case -1:
                                // Keeps only the latest URI and overwrites any earlier value.
                                outer.lastFailedStreamUri = uri;
                                break;
                        default:
                                break;
                }
        }
        
}
