// A small stand-in for androidx.tvprovider's TvContractCompat, which no registry serves: only the
// members TvHomeManager uses, taken from the framework's android.media.tv.TvContract.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
    private TvContractCompat() {}

    public static void requestChannelBrowsable(Context context, long channelId) {
        // The framework is called with no API-level check; the library's version does nothing
        // below Android O.
        TvContract.requestChannelBrowsable(context, channelId);
    }

    public static Uri buildWatchNextProgramUri(long watchNextProgramId) {
        return TvContract.buildWatchNextProgramUri(watchNextProgramId);
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String _ID = TvContract.Channels._ID;
        public static final String COLUMN_BROWSABLE = TvContract.Channels.COLUMN_BROWSABLE;
        public static final String COLUMN_INTERNAL_PROVIDER_ID = TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;

        private Channels() {}
    }

    public interface PreviewProgramColumns {
        int TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL;
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final String COLUMN_CHANNEL_ID = TvContract.PreviewPrograms.COLUMN_CHANNEL_ID;

        private PreviewPrograms() {}
    }

    public static final class WatchNextPrograms {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
        public static final String _ID = TvContract.WatchNextPrograms._ID;
        public static final int WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
        public static final int WATCH_NEXT_TYPE_WATCHLIST = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST;

        private WatchNextPrograms() {}
    }
}
