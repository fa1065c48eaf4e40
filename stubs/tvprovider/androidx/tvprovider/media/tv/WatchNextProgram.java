// A small stand-in for androidx.tvprovider's WatchNextProgram, which no registry serves: a Builder
// for the fields TvHomeManager sets, written as the columns of TvContract.WatchNextPrograms.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.WatchNextPrograms;

public final class WatchNextProgram extends BaseProgram {
    private WatchNextProgram(ContentValues values) {
        super(values);
    }

    public static final class Builder extends BaseProgram.Builder<Builder> {
        public Builder setWatchNextType(int watchNextType) {
            return put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
        }

        public Builder setLastEngagementTimeUtcMillis(long timeMillis) {
            return put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, timeMillis);
        }

        public Builder setBrowsable(boolean browsable) {
            return put(WatchNextPrograms.COLUMN_BROWSABLE, browsable ? 1 : 0);
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(values));
        }
    }
}
