// A small stand-in for androidx.tvprovider's WatchNextProgram, which no registry serves: a Builder
// for the fields TvHomeManager sets, written as the columns of TvContract.WatchNextPrograms.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

public final class WatchNextProgram {
    private final ContentValues values;

    private WatchNextProgram(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setWatchNextType(int watchNextType) {
            values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
            return this;
        }

        public Builder setType(int type) {
            values.put(WatchNextPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(WatchNextPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setIntentUri(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_INTENT_URI, uri.toString());
            return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long timeMillis) {
            values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, timeMillis);
            return this;
        }

        public Builder setBrowsable(boolean browsable) {
            values.put(WatchNextPrograms.COLUMN_BROWSABLE, browsable ? 1 : 0);
            return this;
        }

        public Builder setPosterArtUri(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, uri.toString());
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(values));
        }
    }
}
