// A small stand-in for androidx.tvprovider's BaseProgram, which no registry serves: the columns that
// preview and Watch Next programmes share (named alike in TvContract.PreviewPrograms and
// TvContract.WatchNextPrograms), for the fields TvHomeManager sets.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

/**
 * This stub only stores values and copies them out, while the library's BaseProgram also has
 * getters such as getId() and getTitle() that read the fields back.
 */
public abstract class BaseProgram {
    private final ContentValues values;

    BaseProgram(ContentValues values) {
        this.values = values;
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder<T>> {
        final ContentValues values = new ContentValues();

        T put(String column, Object value) {
            if (value instanceof Integer) values.put(column, (Integer) value);
            else if (value instanceof Long) values.put(column, (Long) value);
            else values.put(column, value == null ? null : value.toString());
            return (T) this;
        }

        public T setType(int type) {
            return put(PreviewPrograms.COLUMN_TYPE, type);
        }

        public T setTitle(String title) {
            return put(PreviewPrograms.COLUMN_TITLE, title);
        }

        public T setDescription(String description) {
            return put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
        }

        public T setIntentUri(Uri uri) {
            return put(PreviewPrograms.COLUMN_INTENT_URI, uri);
        }

        public T setInternalProviderId(String id) {
            return put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
        }

        public T setPosterArtUri(Uri uri) {
            return put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri);
        }
    }
}
