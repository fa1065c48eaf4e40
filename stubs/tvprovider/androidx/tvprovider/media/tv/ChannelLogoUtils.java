// A small stand-in for androidx.tvprovider's ChannelLogoUtils, which no registry serves: copies the
// logo's bytes into the channel's logo uri (android.media.tv.TvContract.buildChannelLogoUri).
package androidx.tvprovider.media.tv;

import android.content.ContentResolver;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ChannelLogoUtils {
    private ChannelLogoUtils() {}

    /** Returns whether the logo was stored. */
    public static boolean storeChannelLogo(Context context, long channelId, Uri logoUri) {
        ContentResolver resolver = context.getContentResolver();
        // Raw bytes are copied through the resolver only; the library also fetches http logos and
        // stores a re-encoded bitmap.
        try (InputStream in = resolver.openInputStream(logoUri);
             OutputStream out = resolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            if (in == null || out == null) return false;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }
}
