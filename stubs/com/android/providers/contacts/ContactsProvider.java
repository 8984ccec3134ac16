/* Stand-in for the device's contacts provider (the com.android.contacts authority; Robolectric has none). */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Keeps contacts, raw contacts (one contact each), data rows and deleted-contact rows in an
 * in-memory SQLite database. Takes inserts through RawContacts and Data, deletes a raw contact
 * through its RawContacts URI, and answers queries on Data (each row joined with its raw contact's
 * account and its contact's display name, photo and last-updated time) and DeletedContacts.
 * Belongs to the device: whoever plays it registers it for {@link ContactsContract#AUTHORITY}.
 */
public class ContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT = 2;
    private static final int DATA = 3;
    private static final int DELETED_CONTACTS = 4;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        mMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        mMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        mMatcher.addURI(ContactsContract.AUTHORITY, "deleted_contacts", DELETED_CONTACTS);
        // The database lives only in memory, so everything is lost when the provider is made
        // again, unlike the device's provider, which keeps its data on disk.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " photo_uri TEXT, contact_last_updated_timestamp INTEGER)");
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        mDb.execSQL(data.append(")").toString());
        mDb.execSQL("CREATE TABLE deleted_contacts (contact_id INTEGER, contact_deleted_timestamp INTEGER)");
        mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id, raw_contacts.account_type,"
                + " raw_contacts.account_name, contacts.display_name, contacts.photo_uri,"
                + " contacts.contact_last_updated_timestamp FROM data"
                + " JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                + " JOIN contacts ON raw_contacts.contact_id = contacts._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (mMatcher.match(uri)) {
            case DATA:
                table = "view_data";
                break;
            case DELETED_CONTACTS:
                table = "deleted_contacts";
                break;
            default:
                // Only data and deleted contacts can be queried here; the device's provider also
                // answers queries on contacts, raw contacts and more.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** A raw contact makes a new contact; a data row updates its contact's time (and name or photo). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues contact = new ContentValues();
        contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
        switch (mMatcher.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", mDb.insertOrThrow("contacts", null, contact));
                return ContentUris.withAppendedId(uri, mDb.insertOrThrow("raw_contacts", null, raw));
            }
            case DATA: {
                long id = mDb.insertOrThrow("data", null, values);
                String contactId = DatabaseUtils.stringForQuery(mDb,
                        "SELECT contact_id FROM raw_contacts WHERE _id = ?",
                        new String[]{values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)});
                String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
                    contact.put("display_name", displayName(values));
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype) && values.get(Photo.PHOTO) != null) {
                    contact.put("photo_uri", Uri.withAppendedPath(ContentUris.withAppendedId(
                            ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)),
                            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString());
                }
                mDb.update("contacts", contact, "_id = ?", new String[]{contactId});
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String displayName(ContentValues values) {
        String name = values.getAsString(StructuredName.DISPLAY_NAME);
        if (name != null) {
            return name;
        }
        String given = values.getAsString(StructuredName.GIVEN_NAME);
        String family = values.getAsString(StructuredName.FAMILY_NAME);
        return ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
    }

    /** Deleting a raw contact deletes its data and its contact, and records the contact as deleted. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (mMatcher.match(uri) != RAW_CONTACT) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] id = {uri.getLastPathSegment()};
        try (Cursor raw = mDb.query("raw_contacts", new String[]{"contact_id"}, "_id = ?", id, null, null, null)) {
            if (!raw.moveToFirst()) {
                return 0;
            }
            mDb.delete("data", "raw_contact_id = ?", id);
            // The raw contact row is removed at once; the device's provider, for a caller that is
            // not a sync adapter, only flags it deleted.
            mDb.delete("raw_contacts", "_id = ?", id);
            mDb.delete("contacts", "_id = ?", new String[]{raw.getString(0)});
            ContentValues deleted = new ContentValues();
            deleted.put("contact_id", raw.getLong(0));
            deleted.put("contact_deleted_timestamp", System.currentTimeMillis());
            mDb.insertOrThrow("deleted_contacts", null, deleted);
            return 1;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw in this stub, where the device's provider changes the matching
        // rows.
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a null type here, while the device's provider returns MIME types for its
        // URIs.
        return null;
    }
}
