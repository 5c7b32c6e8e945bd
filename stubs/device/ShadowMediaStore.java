// Device stand-in: the media store's deletes. Robolectric's media provider deletes one entry by its id only; on a
// device a delete on a collection (images, videos) with a where clause removes the entries that match, or none.
package device;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowMediaStore extends ShadowContentResolver {
    @Implementation
    @Override
    protected int delete(Uri uri, String where, String[] selectionArgs) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority()) || uri.getLastPathSegment().matches("\\d+")) {
            return super.delete(uri, where, selectionArgs);
        }
        int deleted = 0;
        try (Cursor matches = query(uri, new String[]{BaseColumns._ID}, where, selectionArgs, null)) {
            while (matches != null && matches.moveToNext()) {
                deleted += super.delete(ContentUris.withAppendedId(uri, matches.getLong(0)), null, null);
            }
        }
        return deleted;
    }
}
