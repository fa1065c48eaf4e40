// A small stand-in for androidx.tvprovider's PreviewProgram, which no registry serves: a Builder
// for the fields TvHomeManager sets, written as the columns of TvContract.PreviewPrograms.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

public final class PreviewProgram {
    private final ContentValues values;

    private PreviewProgram(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder setChannelId(long channelId) {
            values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setType(int type) {
            values.put(PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setIntentUri(Uri uri) {
            values.put(PreviewPrograms.COLUMN_INTENT_URI, uri.toString());
            return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setLive(boolean live) {
            values.put(PreviewPrograms.COLUMN_LIVE, live ? 1 : 0);
            return this;
        }

        public Builder setPosterArtUri(Uri uri) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString());
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}
