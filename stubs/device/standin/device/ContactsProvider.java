package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's contacts provider (authority com.android.contacts), which
 * Robolectric lacks. Keeps rows in memory and answers only what the app asks: the contacts list
 * (_id, display_name, has_phone_number), phone rows by contact_id, raw contacts (_id, contact_id)
 * by contact_id, inserts of raw contacts and data rows (as ContentResolver.applyBatch sends them)
 * and updates of data rows. A raw contact inserted with a "contact_id" value is joined to that
 * contact, as the device joins raw contacts of one person; otherwise it makes a new contact.
 */
public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.contacts";
    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";

    /** Raw contact id → the id of the contact it belongs to. */
    private final Map<Long, Long> rawContacts = new LinkedHashMap<>();
    /** Data rows: _id, raw_contact_id, contact_id, mimetype, data1, data2. */
    private final List<Map<String, Object>> data = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if ("/contacts".equals(path)) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "has_phone_number"});
            for (Long id : new LinkedHashSet<>(rawContacts.values())) {
                String name = null;
                boolean hasPhone = false;
                for (Map<String, Object> row : rowsOf(id)) {
                    if (NAME.equals(row.get("mimetype"))) {
                        name = (String) row.get("data1");
                    } else if (PHONE.equals(row.get("mimetype"))) {
                        hasPhone = true;
                    }
                }
                c.addRow(new Object[]{String.valueOf(id), name, hasPhone ? "1" : "0"});
            }
            return c;
        }
        if ("/data/phones".equals(path)) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "contact_id", "mimetype", "data1", "data2"});
            for (Map<String, Object> row : data) {
                if (PHONE.equals(row.get("mimetype")) && matches(row, selection, selectionArgs)) {
                    c.addRow(new Object[]{row.get("_id"), row.get("contact_id"), row.get("mimetype"), row.get("data1"), row.get("data2")});
                }
            }
            return c;
        }
        if ("/raw_contacts".equals(path)) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "contact_id"});
            for (Map.Entry<Long, Long> raw : rawContacts.entrySet()) {
                Map<String, Object> row = Map.of("_id", raw.getKey(), "contact_id", raw.getValue());
                if (matches(row, selection, selectionArgs)) {
                    c.addRow(new Object[]{raw.getKey(), raw.getValue()});
                }
            }
            return c;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = uri.getPath();
        if ("/raw_contacts".equals(path)) {
            long id = rawContacts.size() + 1;
            Long joined = values.getAsLong("contact_id");
            rawContacts.put(id, joined != null ? joined : new LinkedHashSet<>(rawContacts.values()).size() + 1);
            return ContentUris.withAppendedId(uri, id);
        }
        if ("/data".equals(path)) {
            Long raw = values.getAsLong("raw_contact_id");
            if (raw == null || !rawContacts.containsKey(raw)) {
                return null;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("_id", (long) data.size() + 1);
            row.put("raw_contact_id", raw);
            row.put("contact_id", rawContacts.get(raw));
            row.put("mimetype", values.getAsString("mimetype"));
            row.put("data1", values.getAsString("data1"));
            row.put("data2", values.getAsString("data2"));
            data.add(row);
            return ContentUris.withAppendedId(uri, (Long) row.get("_id"));
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!"/data".equals(uri.getPath())) {
            return 0;
        }
        int count = 0;
        for (Map<String, Object> row : data) {
            if (matches(row, selection, selectionArgs)) {
                for (String key : values.keySet()) {
                    row.put(key, values.getAsString(key));
                }
                count++;
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and always returns 0, unlike the device provider, which removes the
        // matching rows and returns their count.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike the device provider, which answers with the MIME type
        // of contact, raw contact and data URIs.
        return null;
    }

    private List<Map<String, Object>> rowsOf(Long contactId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : data) {
            if (contactId.equals(row.get("contact_id"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Selections the app writes: terms "col = ?" or "col='text'" joined by AND. */
    private static boolean matches(Map<String, Object> row, String selection, String[] args) {
        if (selection == null) {
            return true;
        }
        int arg = 0;
        for (String term : selection.split("(?i)\\s+AND\\s+")) {
            String[] parts = term.split("=", 2);
            String column = parts[0].trim();
            String value = parts[1].trim();
            String expected = value.equals("?") ? args[arg++] : value.replaceAll("^'|'$", "");
            if (expected == null || !expected.equals(String.valueOf(row.get(column)))) {
                return false;
            }
        }
        return true;
    }
}
