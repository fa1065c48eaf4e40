// A small stand-in for androidx.tvprovider's PreviewProgram, which no registry serves: a Builder
// for the fields TvHomeManager sets, written as the columns of TvContract.PreviewPrograms.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;

public final class PreviewProgram extends BaseProgram {
    private PreviewProgram(ContentValues values) {
        super(values);
    }

    public static final class Builder extends BaseProgram.Builder<Builder> {
        public Builder setChannelId(long channelId) {
            return put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
        }

        public Builder setLive(boolean live) {
            return put(PreviewPrograms.COLUMN_LIVE, live ? 1 : 0);
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }
    }
}
