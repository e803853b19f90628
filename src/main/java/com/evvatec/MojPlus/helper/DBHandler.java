/*
 * Stores the app's tasks, news items, contacts, weather places and phone calls in one local SQLite
 * database, one table per model class. Callers share a single helper through getInstance;
 * SQLiteOpenHelper opens the file on the first getReadableDatabase or getWritableDatabase call,
 * which runs onCreate for a new file or onUpgrade when the version number has grown. Add methods
 * insert through ContentValues. Read methods walk a Cursor and rebuild model objects column by
 * column. Updates and deletes run SQL strings. Each data method catches every exception, passes it
 * to Common.exception and then returns a default (an empty list, null or -1) instead of throwing.
 */
package com.evvatec.MojPlus.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvatec.MojPlus.model.Contact;
import com.evvatec.MojPlus.model.PhoneCall;
import com.evvatec.MojPlus.model.RssItem;
import com.evvatec.MojPlus.model.Task;
import com.evvatec.MojPlus.model.WeatherPlace;

import java.util.ArrayList;
import java.util.List;

/**
 * Because it extends SQLiteOpenHelper, the schema methods below run only when a database handle is
 * first requested, not when the object is built.
 */
public class DBHandler extends SQLiteOpenHelper {

    // All Static
    private static DBHandler instance;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already hold the
     * database. onUpgrade here drops every table, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * File name of the database in the app's private database directory; renaming it starts a new,
     * empty database.
     */
    private static final String DATABASE_NAME = "dbDigied";

    // Tasks table name
    private static final String TABLE_TASK = "tasks";
    // Tasks table Columns names
    private static final String KEY_TASK_ID = "id_task";
    /**
     * Column name strings are used both in the CREATE statements and in every query. On devices
     * where the table already exists, changing one breaks reads and writes unless DATABASE_VERSION
     * is raised as well.
     */
    private static final String KEY_TASK_TYPE = "taskType";
    private static final String KEY_TASK_TEXT = "taskText";
    private static final String KEY_TASK_TIMESTAMP = "taskTimestamp";
    private static final String KEY_TASK_COLOR = "taskColor";
    /**
     * SQLite has no boolean type, so this flag is written as 1 or 0 and read back as true for any
     * nonzero value.
     */
    private static final String KEY_TASK_IS_REPEATING = "isRepeating";
    private static final String KEY_TASK_REPEAT_TYPE = "repeatType";

    // News table name
    private static final String TABLE_NEWS = "news";
    // News table Columns names
    private static final String KEY_NEWS_ID = "id_news";
    /**
     * News columns. A title, link or category is stored as the text the RssItem holds, with no
     * normalisation.
     */
    private static final String KEY_NEWS_TYPE = "type";
    private static final String KEY_NEWS_TITLE = "title";
    private static final String KEY_NEWS_DESCRIPTION = "description";
    private static final String KEY_NEWS_LINK = "link";
    private static final String KEY_NEWS_ENCLOSURE_URL = "enclosureUrl";
    private static final String KEY_NEWS_CATAGORY = "catagory";
    /**
     * Declared TEXT, unlike the INTEGER timestamps of tasks and calls, because RssItem carries its
     * timestamp as a String. It is stored and read back unchanged.
     */
    private static final String KEY_NEWS_TIMESTAMP = "timestampNews";

    // Contacts table name
    private static final String TABLE_CONTACT = "contacts";
    // Contact table Columns names
    private static final String KEY_CONTACT_ID = "id_contact";
    /**
     * Text id of the contact, kept apart from the local integer key id_contact, which SQLite
     * assigns.
     */
    private static final String KEY_CONTACT_ID_FROM_PHONE = "id_from_phone";
    private static final String KEY_CONTACT_NAME = "name";
    private static final String KEY_CONTACT_MOBILE_PHONE_NUMBER = "mobilePhoneNumber";
    private static final String KEY_CONTACT_HOME_PHONE_NUMBER = "homePhoneNumber";
    private static final String KEY_CONTACT_COLOR = "color";
    /**
     * Stored as 1 or 0; getFastContacts selects rows where this is nonzero.
     */
    private static final String KEY_CONTACT_IS_FAST_CALL = "fast_call";

    // Weather places table name
    private static final String TABLE_WEATHER_PLACES = "places";
    // Weather places table Columns names
    private static final String KEY_PLACES_ID = "id_weather_place";
    private static final String KEY_PLACES_NAME = "name";
    /**
     * Stored as 1 or 0. updatePlacesToUnCheck resets it to 0 on every row, and updatePlace changes
     * it for one row.
     */
    private static final String KEY_PLACES_IS_SELECTED = "is_selected";
    /**
     * Written only on insert; updatePlace never touches it.
     */
    private static final String KEY_PLACES_IS_LOCATION_BASED = "is_location_based";

    // Phone calls table name
    private static final String TABLE_PHONE_CALLS = "phoneCalls";
    // Phone calls table Columns names
    private static final String KEY_PHONE_CALL_ID = "id_phone_call";
    private static final String KEY_PHONE_CALL_NUMBER = "number";
    private static final String KEY_PHONE_CALL_TYPE = "callType";
    /**
     * Numeric timestamp, used by getPhoneCalls for newest-first order and by deletePhoneCalls as
     * an inclusive cutoff.
     */
    private static final String KEY_PHONE_CALL_TIMESTAMP = "timestamp";



    // instance
    public static synchronized DBHandler getInstance(Context context) {
        // The method is synchronized, so two threads that both find instance null cannot each
        // build a helper.
        if(instance == null) {
            // Only the context from the first call is used. Contexts passed in later calls are
            // ignored once the instance exists.
            instance = new DBHandler(context);
        }
        return instance;
    }

    // Constructor
    public DBHandler(Context context) {
        // A null cursor factory makes queries return the platform's default Cursor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Create Tables
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // An INTEGER PRIMARY KEY column aliases SQLite's rowid. Inserts that leave the id out, as
        // every add method here does, get the next free id automatically.
        String _CREATE_TABLE_TASKS = "CREATE TABLE " + TABLE_TASK + " ( " +
                KEY_TASK_ID + " INTEGER PRIMARY KEY," +
                KEY_TASK_TYPE + " INTEGER, " +
                KEY_TASK_TEXT + " TEXT," +
                KEY_TASK_TIMESTAMP + " INTEGER, " +
                KEY_TASK_COLOR + " INTEGER, " +
                KEY_TASK_IS_REPEATING + " INTEGER, " +
                KEY_TASK_REPEAT_TYPE + " INTEGER)";
        sqLiteDatabase.execSQL(_CREATE_TABLE_TASKS);

        // News table; it has no unique constraint, so the same item can be stored more than once.
        String _CREATE_TABLE_NEWS = "CREATE TABLE " + TABLE_NEWS + " ( " +
                KEY_NEWS_ID + " INTEGER PRIMARY KEY," +
                KEY_NEWS_TYPE + " INTEGER," +
                KEY_NEWS_TITLE + " TEXT, " +
                KEY_NEWS_DESCRIPTION + " TEXT, " +
                KEY_NEWS_LINK + " TEXT, " +
                KEY_NEWS_ENCLOSURE_URL + " TEXT, " +
                KEY_NEWS_CATAGORY + " TEXT, " +
                KEY_NEWS_TIMESTAMP + " TEXT )";
        sqLiteDatabase.execSQL(_CREATE_TABLE_NEWS);

        // Contacts table; the phone numbers are TEXT, so leading zeros and symbols such as '+' are
        // kept.
        String _CREATE_TABLE_CONTACTS = "CREATE TABLE " + TABLE_CONTACT + " ( " +
                KEY_CONTACT_ID + " INTEGER PRIMARY KEY," +
                KEY_CONTACT_ID_FROM_PHONE + " TEXT," +
                KEY_CONTACT_NAME + " TEXT, " +
                KEY_CONTACT_MOBILE_PHONE_NUMBER + " TEXT, " +
                KEY_CONTACT_HOME_PHONE_NUMBER + " TEXT, " +
                KEY_CONTACT_COLOR + " INTEGER, " +
                KEY_CONTACT_IS_FAST_CALL + " INTEGER )";
        sqLiteDatabase.execSQL(_CREATE_TABLE_CONTACTS);

        // Weather places table; name is the only lookup key that getPlaceId uses.
        String _CREATE_TABLE_PLACES = "CREATE TABLE " + TABLE_WEATHER_PLACES + " ( " +
                KEY_PLACES_ID + " INTEGER PRIMARY KEY," +
                KEY_PLACES_NAME + " TEXT," +
                KEY_PLACES_IS_SELECTED + " INTEGER, " +
                KEY_PLACES_IS_LOCATION_BASED + " INTEGER)";
        sqLiteDatabase.execSQL(_CREATE_TABLE_PLACES);

        // Phone call log table; rows are only ever inserted, read, or deleted by timestamp cutoff.
        String _CREATE_TABLE_PHONE_CALLS = "CREATE TABLE " + TABLE_PHONE_CALLS + " ( " +
                KEY_PHONE_CALL_ID + " INTEGER PRIMARY KEY," +
                KEY_PHONE_CALL_NUMBER + " TEXT," +
                KEY_PHONE_CALL_TYPE + " INTEGER, " +
                KEY_PHONE_CALL_TIMESTAMP + " INTEGER)";
        sqLiteDatabase.execSQL(_CREATE_TABLE_PHONE_CALLS);
    }

    // Upgrading Table
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drop older table if existed
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
        // Every table is dropped whatever oldVersion and newVersion are, and onCreate then
        // rebuilds them empty. IF EXISTS keeps the drop from failing when a table is absent.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_WEATHER_PLACES);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PHONE_CALLS);

        // creating tables again
        onCreate(sqLiteDatabase);
    }





    /*
    * All CRUD(Create, Read, Update, Delete) Operations
    *
    * TASKS
    */
    // adding new task
    public void addTask(Task task) {
        // addTask returns nothing. A caller that needs the new row's id looks it up afterwards
        // with getTaskId, which matches on field values.
        try {
            // The first call to getWritableDatabase opens or creates the file, which can throw.
            // That exception is caught below.
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_TASK_TYPE, task.getType());
            values.put(KEY_TASK_TEXT, task.getMsg());
            values.put(KEY_TASK_TIMESTAMP, task.getTimestamp());
            values.put(KEY_TASK_COLOR, task.getColor());
            // The boolean becomes 1 or 0 to match how every read converts it back.
            values.put(KEY_TASK_IS_REPEATING, task.isRepeating() ? 1 : 0);
            values.put(KEY_TASK_REPEAT_TYPE, task.getRepeatType());

            // SQLiteDatabase.insert reports an error by returning -1 instead of throwing, so a
            // failed insert never reaches the catch block. The returned row id is not used.
            db.insert(TABLE_TASK, null, values);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    // Get task
    public Task getTask(int idTask) {
        // Stays null when no row has the given id. The caller gets null both for a missing row and
        // for a failure.
        Task task = null;

        try {
            // The id is an int, so concatenating it gives a plain numeric comparison.
            String query = "SELECT * FROM " + TABLE_TASK + " WHERE " + KEY_TASK_ID + "=" + idTask;

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            // The primary key allows at most one matching row, so the loop runs once or not at
            // all.
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_TASK_ID));
                    int type = cursor.getInt(cursor.getColumnIndex(KEY_TASK_TYPE));
                    String msg = cursor.getString(cursor.getColumnIndex(KEY_TASK_TEXT));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(KEY_TASK_TIMESTAMP));
                    int color = cursor.getInt(cursor.getColumnIndex(KEY_TASK_COLOR));
                    int isRepeating = cursor.getInt(cursor.getColumnIndex(KEY_TASK_IS_REPEATING));
                    int repeatType = cursor.getInt(cursor.getColumnIndex(KEY_TASK_REPEAT_TYPE));

                    task = new Task();
                    task.setId(id);
                    task.setType(type);
                    task.setMsg(msg);
                    task.setTimestamp(timestamp);
                    task.setColor(color);
                    // Any nonzero stored value becomes true.
                    task.setRepeating(isRepeating != 0);
                    task.setRepeatType(repeatType);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
           Common.exception(e);
           // The exception is passed to Common.exception and the method returns null, the same
           // result as "not found".
           return null;
        }

        return task;
    }

    // get task id
    public int getTaskId(Task task) {
        // -1 is returned when no row matches or the query fails. Generated ids start at 1, so -1
        // never clashes with a real row.
        int id = -1;

        try {
            // Matches every column except the id. The text goes in as a bound ? argument, while
            // the numeric fields are concatenated directly.
            String query = "SELECT * FROM " + TABLE_TASK + " WHERE " +
                    KEY_TASK_TYPE + " = " + task.getType() + " AND " +
                    KEY_TASK_TEXT + " = ? AND " +
                    KEY_TASK_TIMESTAMP + " = " + task.getTimestamp() + " AND " +
                    KEY_TASK_COLOR + " = " + task.getColor() + " AND " +
                    KEY_TASK_IS_REPEATING + " = " + (task.isRepeating() ? 1 : 0) + " AND " +
                    KEY_TASK_REPEAT_TYPE + " = " +  task.getRepeatType();

            SQLiteDatabase db = this.getReadableDatabase();
            // String.valueOf turns a null message into the text "null". A task with no text
            // therefore matches only rows whose text is literally "null", because a stored SQL
            // NULL compares equal to nothing.
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(task.getMsg())});
            if (cursor.moveToFirst()) {
                // If several rows hold identical values, each pass overwrites id. The method
                // returns the id of whichever row the cursor visits last, and the query has no
                // ORDER BY to fix that order.
                do {
                    id = cursor.getInt(cursor.getColumnIndex(KEY_TASK_ID));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
        }

        return id;
    }

    // get all tasks
    public ArrayList<Task> getTasksAll(){
        // Returned empty when the table has no rows or the query fails at once. If a row fails
        // partway through, the rows already read are kept.
        ArrayList<Task> tasks = new ArrayList<>();

        try {
            // Ascending timestamp order, so the earliest task comes first. For example, timestamps
            // 300, 100, 200 come back in the order 100, 200, 300.
            String query = "SELECT * FROM " + TABLE_TASK + " ORDER BY " + KEY_TASK_TIMESTAMP;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    // Each column is looked up by name, so the code does not depend on the column
                    // order in the CREATE statement.
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_TASK_ID));
                    int type = cursor.getInt(cursor.getColumnIndex(KEY_TASK_TYPE));
                    String msg = cursor.getString(cursor.getColumnIndex(KEY_TASK_TEXT));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(KEY_TASK_TIMESTAMP));
                    int color = cursor.getInt(cursor.getColumnIndex(KEY_TASK_COLOR));
                    int isRepeating = cursor.getInt(cursor.getColumnIndex(KEY_TASK_IS_REPEATING));
                    int repeatType = cursor.getInt(cursor.getColumnIndex(KEY_TASK_REPEAT_TYPE));

                    Task task = new Task();
                    task.setId(id);
                    task.setType(type);
                    task.setMsg(msg);
                    task.setTimestamp(timestamp);
                    task.setColor(color);
                    task.setRepeating(isRepeating != 0);
                    task.setRepeatType(repeatType);

                    tasks.add(task);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
        }

        return tasks;
    }

    /**
     * Rewrites every column of the row whose id equals task.getId(). If no row has that id,
     * nothing changes and no error is raised.
     */
    public void updateTask(Task task) {
        try {
            // Only the text is bound as an argument. The other values are numbers or 1/0 and are
            // concatenated into the statement.
            String query = "UPDATE " + TABLE_TASK + " SET " +
                    KEY_TASK_TYPE + " = " + task.getType() + ", " +
                    KEY_TASK_TEXT + " = ?, " +
                    KEY_TASK_TIMESTAMP + " = " + task.getTimestamp() + ", " +
                    KEY_TASK_COLOR + " = " + task.getColor() + ", " +
                    KEY_TASK_IS_REPEATING + " = " + (task.isRepeating() ? 1 : 0) + ", " +
                    KEY_TASK_REPEAT_TYPE + " = " + task.getRepeatType() + " WHERE " +
                    KEY_TASK_ID + " = " + task.getId();

            SQLiteDatabase db = this.getWritableDatabase();
            // The single bound argument fills the lone ? for the text column. A null message is
            // stored as the text "null".
            db.execSQL(query, new Object[]{String.valueOf(task.getMsg())});
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Removes at most one task, the row whose primary key equals idTask. An unknown id deletes
     * nothing.
     */
    public void deleteTask(int idTask) {
        try {
            String query = "DELETE FROM " + TABLE_TASK + " WHERE " + KEY_TASK_ID + " = " + idTask;
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Empties the table but keeps it. The table has no AUTOINCREMENT, so once it is empty SQLite
     * can hand out id 1 again.
     */
    public void deleteTaskAll() {
        try {
            String query = "DELETE FROM " + TABLE_TASK;
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }



    /*
    * All CRUD(Create, Read, Update, Delete) Operations
    *
    * NEWS
    */

    public void addNews(List<RssItem> rssItems) {
        // A null or empty list returns at once, with no database access at all.
        if(rssItems != null && !rssItems.isEmpty()) {
            try {
                for(RssItem rssItem : rssItems) {
                    // getWritableDatabase returns the already opened database after the first
                    // call, so asking for it on each pass does not reopen the file.
                    SQLiteDatabase db = this.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put(KEY_NEWS_TYPE, rssItem.getType());
                    values.put(KEY_NEWS_TITLE, rssItem .getTitle());
                    values.put(KEY_NEWS_DESCRIPTION, rssItem .getDescription());
                    values.put(KEY_NEWS_LINK, rssItem.getLink());
                    values.put(KEY_NEWS_ENCLOSURE_URL, rssItem.getEnclosureUrl());
                    values.put(KEY_NEWS_CATAGORY, rssItem.getCategory());
                    values.put(KEY_NEWS_TIMESTAMP, rssItem.getTimestamp());

                    // Each insert is its own implicit transaction. If a later item throws, the
                    // earlier items stay stored and the remaining ones are skipped.
                    db.insert(TABLE_NEWS, null, values);
                }
            } catch (Exception e) {
                Common.exception(e);
            }
        }
    }

    /**
     * Rebuilds RssItem objects for every stored row; the list is empty if there are none or the
     * query fails.
     */
    public List<RssItem> getNews(){
        List<RssItem> rssItems = new ArrayList<>();
        try {
            // There is no ORDER BY, so the rows come back in whatever order SQLite scans them,
            // usually insertion order.
            String query = "SELECT * FROM " + TABLE_NEWS;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_NEWS_ID));
                    int type = cursor.getInt(cursor.getColumnIndex(KEY_NEWS_TYPE));
                    String title = cursor.getString(cursor.getColumnIndex(KEY_NEWS_TITLE));
                    String description = cursor.getString(cursor.getColumnIndex(KEY_NEWS_DESCRIPTION));
                    String link = cursor.getString(cursor.getColumnIndex(KEY_NEWS_LINK));
                    String enclosureUrl = cursor.getString(cursor.getColumnIndex(KEY_NEWS_ENCLOSURE_URL));
                    String category = cursor.getString(cursor.getColumnIndex(KEY_NEWS_CATAGORY));
                    // Read as a String because the column is TEXT, matching what addNews stored.
                    String timestamp = cursor.getString(cursor.getColumnIndex(KEY_NEWS_TIMESTAMP));

                    RssItem rssItem = new RssItem();
                    rssItem.setId(id);
                    rssItem.setType(type);
                    rssItem.setTitle(title);
                    rssItem.setDescription(description);
                    rssItem.setLink(link);
                    rssItem.setEnclosureUrl(enclosureUrl);
                    rssItem.setCategory(category);
                    rssItem.setTimestamp(timestamp);

                    rssItems.add(rssItem);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
        }

        return rssItems;
    }

    /**
     * Deletes rows that match either the item's id or its title. Every copy of a repeated headline
     * goes in one call.
     */
    public void deleteNews(RssItem rssItem) {
        try {
            // Example: an item with id 7 and title "X" removes row 7 and also every other row
            // titled "X", even when the id matches no row.
            String query = "DELETE FROM " + TABLE_NEWS +
                    " WHERE " + KEY_NEWS_ID + " = " + rssItem.getId() +
                    " OR " + KEY_NEWS_TITLE + " = ? ";
            SQLiteDatabase db = this.getWritableDatabase();
            // A null title is bound as the text "null", so the title branch then matches only rows
            // stored with that literal text.
            db.execSQL(query, new Object[]{String.valueOf(rssItem.getTitle())});
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Clears every stored news item, for example before the feed is stored again.
     */
    public void deleteNewsAll() {
        try {
            String query = "DELETE FROM " + TABLE_NEWS;
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }




    /*
    * All CRUD(Create, Read, Update, Delete) Operations
    *
    * CONTACTS
    */

    public int getContactId(Contact contact)  {
        // -1 means no match or a failed query; real ids start at 1.
        int id = -1;

        try {
            // Compares the name, home number, colour and fast-call flag only. The mobile number
            // and the phone-side id play no part in the match, so two contacts that differ only in
            // those fields look the same here.
            String query = "SELECT * FROM " + TABLE_CONTACT + " WHERE " +
                    KEY_CONTACT_NAME + " = ? AND " +
                    KEY_CONTACT_HOME_PHONE_NUMBER + " = ? AND " +
                    KEY_CONTACT_COLOR + " = " + contact.getColor() + " AND " +
                    KEY_CONTACT_IS_FAST_CALL + " = " + (contact.isFastCall() ? 1 : 0);

            SQLiteDatabase db = this.getReadableDatabase();
            // The two text values are bound in the same order as the two ? markers: the name
            // first, then the home number.
            Cursor cursor = db.rawQuery(query, new String[]{
                    String.valueOf(contact.getNameSurname()),
                    String.valueOf(contact.getHomePhoneNumber())});
            if (cursor.moveToFirst()) {
                do {
                    // With several equal contacts, the id of the last row the cursor yields is
                    // returned.
                    id = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_ID));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
        }

        return id;
    }

    /**
     * Inserts one contact; SQLite assigns the local id. Use getContactId to find it afterwards.
     */
    public void addContact(Contact contact) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_CONTACT_ID_FROM_PHONE, contact.getIdFromPhone());
            values.put(KEY_CONTACT_NAME, contact.getNameSurname());
            values.put(KEY_CONTACT_MOBILE_PHONE_NUMBER, contact.getMobilePhoneNumber());
            values.put(KEY_CONTACT_HOME_PHONE_NUMBER, contact.getHomePhoneNumber());
            values.put(KEY_CONTACT_COLOR, contact .getColor());
            values.put(KEY_CONTACT_IS_FAST_CALL, contact.isFastCall() ? 1 : 0);

            db.insert(TABLE_CONTACT, null, values);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Does the same field mapping as addContact, once per list element. A new contact column has
     * to be added in both places.
     */
    public void addContacts(List<Contact> contacts) {
        // A null or empty list is ignored.
        if(contacts != null && !contacts.isEmpty()) {
            try {
                for(Contact contact : contacts) {
                    SQLiteDatabase db = this.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put(KEY_CONTACT_ID_FROM_PHONE, contact.getIdFromPhone());
                    values.put(KEY_CONTACT_NAME, contact.getNameSurname());
                    values.put(KEY_CONTACT_MOBILE_PHONE_NUMBER, contact.getMobilePhoneNumber());
                    values.put(KEY_CONTACT_HOME_PHONE_NUMBER, contact.getHomePhoneNumber());
                    values.put(KEY_CONTACT_COLOR, contact .getColor());
                    values.put(KEY_CONTACT_IS_FAST_CALL, contact.isFastCall() ? 1 : 0);

                    // A failing insert returns -1 without throwing, so the loop carries on with
                    // the next contact.
                    db.insert(TABLE_CONTACT, null, values);
                }
            } catch (Exception e) {
                Common.exception(e);
            }
        }
    }

    /**
     * Returns every contact, or an empty list when there are none or the query fails.
     */
    public ArrayList<Contact> getContacts(){
        ArrayList<Contact> contacts = new ArrayList<>();
        try {
            // COLLATE NOCASE sorts names without regard to ASCII case. For example, "bob",
            // "Alice", "carl" come back as Alice, bob, carl instead of Alice, bob, carl only when
            // case is ignored.
            String query = "SELECT * FROM " + TABLE_CONTACT + " ORDER BY " + KEY_CONTACT_NAME + " COLLATE NOCASE";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_ID));
                    String idFromPhone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_ID_FROM_PHONE));
                    String name = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_NAME));
                    String mobilePhoneNumber = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_MOBILE_PHONE_NUMBER));
                    String homePhoneNumber = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HOME_PHONE_NUMBER));
                    int color = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_COLOR));
                    int isFastCall = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_IS_FAST_CALL));

                    Contact contact = new Contact();
                    contact.setId(id);
                    contact.setIdFromPhone(idFromPhone);
                    contact.setNameSurname(name);
                    contact.setMobilePhoneNumber(mobilePhoneNumber);
                    contact.setHomePhoneNumber(homePhoneNumber);
                    contact.setColor(color);
                    contact.setFastCall(isFastCall != 0);

                    contacts.add(contact);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
        }

        return contacts;
    }

    /**
     * Returns only the contacts flagged for fast calling.
     */
    public ArrayList<Contact> getFastContacts(){
        ArrayList<Contact> contacts = new ArrayList<>();
        try {
            // Selects rows whose flag is any nonzero value, matching how reads turn the flag into
            // true. There is no ORDER BY, so the order is not fixed.
            String query = "SELECT * FROM " + TABLE_CONTACT + " WHERE " + KEY_CONTACT_IS_FAST_CALL + " != 0";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_ID));
                    String idFromPhone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_ID_FROM_PHONE));
                    String name = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_NAME));
                    String mobilePhoneNumber = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_MOBILE_PHONE_NUMBER));
                    String homePhoneNumber = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HOME_PHONE_NUMBER));
                    int color = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_COLOR));
                    int isFastCall = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_IS_FAST_CALL));

                    Contact contact = new Contact();
                    contact.setId(id);
                    contact.setIdFromPhone(idFromPhone);
                    contact.setNameSurname(name);
                    contact.setMobilePhoneNumber(mobilePhoneNumber);
                    contact.setHomePhoneNumber(homePhoneNumber);
                    contact.setColor(color);
                    contact.setFastCall(isFastCall != 0);

                    contacts.add(contact);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
        }

        return contacts;
    }

    /**
     * Returns null both when no contact has this id and when the query fails.
     */
    public Contact getContact(int contactId){
        Contact contact = null;

        try {
            String query = "SELECT * FROM " + TABLE_CONTACT + " WHERE " + KEY_CONTACT_ID + " = " + contactId;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            // The primary key allows at most one row, so contact is assigned once at most.
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_ID));
                    String idFromPhone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_ID_FROM_PHONE));
                    String name = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_NAME));
                    String mobilePhoneNumber = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_MOBILE_PHONE_NUMBER));
                    String homePhoneNumber = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HOME_PHONE_NUMBER));
                    int color = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_COLOR));
                    int isFastCall = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_IS_FAST_CALL));

                    contact = new Contact();
                    contact.setId(id);
                    contact.setIdFromPhone(idFromPhone);
                    contact.setNameSurname(name);
                    contact.setMobilePhoneNumber(mobilePhoneNumber);
                    contact.setHomePhoneNumber(homePhoneNumber);
                    contact.setColor(color);
                    contact.setFastCall(isFastCall != 0);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
            return null;
        }

        return contact;
    }

    /**
     * Rewrites every column of the contact whose id equals contact.getId(); an unknown id changes
     * nothing.
     */
    public void updateContact(Contact contact) {
        try {
            // The four text columns are bound as arguments; the colour and the fast-call flag are
            // numbers concatenated into the statement.
            String query = "UPDATE " + TABLE_CONTACT + " SET " +
                    KEY_CONTACT_ID_FROM_PHONE + " = ?, " +
                    KEY_CONTACT_NAME + " = ?, " +
                    KEY_CONTACT_MOBILE_PHONE_NUMBER + " = ?, " +
                    KEY_CONTACT_HOME_PHONE_NUMBER + " = ?, " +
                    KEY_CONTACT_COLOR + " = " + contact.getColor() + ", " +
                    KEY_CONTACT_IS_FAST_CALL + " = " + (contact.isFastCall() ? 1 : 0) + " WHERE " +
                    KEY_CONTACT_ID + " = " + contact.getId();

            SQLiteDatabase db = this.getWritableDatabase();
            // Bind order matches the ? order: phone-side id, name, mobile number, home number. A
            // null field is written as the text "null" rather than SQL NULL.
            db.execSQL(query, new Object[]{
                    String.valueOf(contact.getIdFromPhone()),
                    String.valueOf(contact.getNameSurname()),
                    String.valueOf(contact.getMobilePhoneNumber()),
                    String.valueOf(contact.getHomePhoneNumber())});
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Deletes at most the one contact whose primary key is idContact.
     */
    public void deleteContact(int idContact) {
        try {
            String query = "DELETE FROM " + TABLE_CONTACT + " WHERE " + KEY_CONTACT_ID + " = " + idContact;
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Removes all contacts. Freed ids can be reused because the key has no AUTOINCREMENT.
     */
    public void deleteContacts() {
        try {
            String query = "DELETE FROM " + TABLE_CONTACT;
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }




    /*
    * All CRUD(Create, Read, Update, Delete) Operations
    *
    * Weather Places
    */

    public void addPlaces(ArrayList<WeatherPlace> weatherPlaces) {
        try {
            // A null or empty list returns early; the return sits inside the try, so nothing is
            // logged.
            if(weatherPlaces == null || weatherPlaces.isEmpty())
                return;

            for(WeatherPlace weatherPlace : weatherPlaces) {
                // The same open database is returned after the first call. Each insert commits on
                // its own.
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();
                // The place title goes into the name column, which getPlaceId later uses to find
                // the row.
                values.put(KEY_PLACES_NAME, weatherPlace.getTitle());
                values.put(KEY_PLACES_IS_SELECTED, weatherPlace.isChecked() ? 1 : 0);
                values.put(KEY_PLACES_IS_LOCATION_BASED, weatherPlace.isLocationBased() ? 1 : 0);

                db.insert(TABLE_WEATHER_PLACES, null, values);
            }
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Stores one place with the same mapping as addPlaces.
     */
    public void addPlace(WeatherPlace weatherPlace) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_PLACES_NAME, weatherPlace.getTitle());
            values.put(KEY_PLACES_IS_SELECTED, weatherPlace.isChecked() ? 1 : 0);
            values.put(KEY_PLACES_IS_LOCATION_BASED, weatherPlace.isLocationBased() ? 1 : 0);

            db.insert(TABLE_WEATHER_PLACES, null, values);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Returns all places, or an empty list when there are none or the query fails.
     */
    public ArrayList<WeatherPlace> getPlaces() {
        ArrayList<WeatherPlace> places = new ArrayList<>();
        try {
            // No ORDER BY, so callers get SQLite's scan order.
            String query = "SELECT * FROM " + TABLE_WEATHER_PLACES;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_PLACES_ID));
                    String name = cursor.getString(cursor.getColumnIndex(KEY_PLACES_NAME));
                    int isSelected = cursor.getInt(cursor.getColumnIndex(KEY_PLACES_IS_SELECTED));
                    int isLocationBased = cursor.getInt(cursor.getColumnIndex(KEY_PLACES_IS_LOCATION_BASED));

                    WeatherPlace place = new WeatherPlace();
                    place.setId(id);
                    place.setTitle(name);
                    // Both flags come back true for any nonzero value.
                    place.setChecked(isSelected != 0);
                    place.setLocationBased(isLocationBased != 0);

                    places.add(place);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
        }

        return places;
    }

    /**
     * Changes only the selected flag of the row with this id; the name and the location-based flag
     * stay as stored.
     */
    public void updatePlace(WeatherPlace weatherPlace) {
        try {
            // Both values are numbers, so the whole statement is built by concatenation with no
            // bound arguments.
            String query = "UPDATE " + TABLE_WEATHER_PLACES + " SET " +
                    KEY_PLACES_IS_SELECTED + " = " + (weatherPlace.isChecked() ? 1 : 0) + " WHERE " +
                    KEY_PLACES_ID + " = " + weatherPlace.getId();

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Sets is_selected to 0 on every row. If updatePlace is then called with a checked place, that
     * place becomes the only selected row.
     */
    public void updatePlacesToUnCheck() {
        try {
            String query = "UPDATE " + TABLE_WEATHER_PLACES + " SET " + KEY_PLACES_IS_SELECTED + " = 0";

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Looks a place up by name alone, so places with the same name cannot be told apart.
     */
    public int getPlaceId(WeatherPlace weatherPlace)  {
        int id = -1;

        try {
            // The name is bound as an argument. A null title is bound as the text "null".
            String query = "SELECT * FROM " + TABLE_WEATHER_PLACES + " WHERE " +
                    KEY_PLACES_NAME + " = ?";

            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(weatherPlace.getTitle())});
            if (cursor.moveToFirst()) {
                do {
                    // With several rows sharing the name, the id of the last row visited is
                    // returned; -1 means none.
                    id = cursor.getInt(cursor.getColumnIndex(KEY_PLACES_ID));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
        }

        return id;
    }

    /**
     * Deletes at most the one place whose primary key is idPlace.
     */
    public void deletePlace(int idPlace) {
        try {
            String query = "DELETE FROM " + TABLE_WEATHER_PLACES + " WHERE " + KEY_PLACES_ID + " = " + idPlace;
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Removes every stored place, selected or not.
     */
    public void deletePlacesAll() {
        try {
            String query = "DELETE FROM " + TABLE_WEATHER_PLACES;
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }



    /*
    * All CRUD(Create, Read, Update, Delete) Operations
    *
    * Phone Calls
    */

    public void addPhoneCall(PhoneCall phoneCall) {
        // Inserts one call with an id that SQLite assigns; the calls table has no update method.
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(KEY_PHONE_CALL_NUMBER, phoneCall.getNumber());
            values.put(KEY_PHONE_CALL_TYPE, phoneCall.getCallType());
            values.put(KEY_PHONE_CALL_TIMESTAMP, phoneCall.getTimestamp());
            db.insert(TABLE_PHONE_CALLS, null, values);
        } catch (Exception e) {
            Common.exception(e);
        }
    }

    /**
     * Returns the call log, or an empty list when the table is empty or the query fails.
     */
    public ArrayList<PhoneCall> getPhoneCalls() {
        ArrayList<PhoneCall> phoneCalls = new ArrayList<>();
        try {
            // DESC puts the largest timestamp, the newest call, first. For example, 100, 300, 200
            // come back as 300, 200, 100.
            String query = "SELECT * FROM " + TABLE_PHONE_CALLS + " ORDER BY " + KEY_PHONE_CALL_TIMESTAMP + " DESC";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(KEY_PHONE_CALL_ID));
                    String number = cursor.getString(cursor.getColumnIndex(KEY_PHONE_CALL_NUMBER));
                    int callType = cursor.getInt(cursor.getColumnIndex(KEY_PHONE_CALL_TYPE));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(KEY_PHONE_CALL_TIMESTAMP));

                    PhoneCall phoneCall = new PhoneCall();
                    phoneCall.setId(id);
                    phoneCall.setNumber(number);
                    phoneCall.setCallType(callType);
                    phoneCall.setTimestamp(timestamp);
                    phoneCalls.add(phoneCall);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Common.exception(e);
        }
        return phoneCalls;
    }

    /**
     * Prunes the call log up to and including a given time.
     */
    public void deletePhoneCalls(long timestamp) {
        try {
            // The cutoff is inclusive. With timestamp 1000, rows at 999 and 1000 are deleted and a
            // row at 1001 is kept.
            String query = "DELETE FROM " + TABLE_PHONE_CALLS + " WHERE " + KEY_PHONE_CALL_TIMESTAMP + " <= " + timestamp;
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        } catch (Exception e) {
            Common.exception(e);
        }
    }


} // DBHandler Class
