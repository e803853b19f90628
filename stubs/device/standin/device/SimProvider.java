package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the SIM card's contact list (authority icc, content://icc/adn), which
 * Robolectric lacks. Keeps entries in memory: insert {tag, number} returns content://icc/adn/<n>,
 * or null (as the SIM does) when the number is missing or longer than an ADN record holds (20);
 * query lists name, number, emails, _id.
 */
public class SimProvider extends ContentProvider {

    public static final String AUTHORITY = "icc";

    private final List<String[]> entries = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(new String[]{"name", "number", "emails", "_id"});
        for (int i = 0; i < entries.size(); i++) {
            c.addRow(new Object[]{entries.get(i)[0], entries.get(i)[1], null, i + 1});
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String number = values.getAsString("number");
        if (!"/adn".equals(uri.getPath()) || number == null || number.isEmpty() || number.length() > 20) {
            return null;
        }
        entries.add(new String[]{values.getAsString("tag"), number});
        return ContentUris.withAppendedId(uri, entries.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
