/*
 * Reads contacts through a ContentResolver, filtered to the account type given at construction.
 * The count, full and updated reads all query the Data table, where one contact spans several
 * rows. readContacts walks those rows sorted by contact id and groups consecutive rows into a
 * Contact, which copies the asked fields from each row it matches. Each finished Contact becomes a
 * map. Deleted contacts come from the deleted-contacts table instead.
 */
package com.lorvotia.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.lorvotia.contacts.query.QueryParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the device's contacts whose raw contacts belong to one account type, in contact id order,
 * each as a map keyed by the asked fields' keys.
 */
public class ContactsProvider {

  /**
   * The placeholder is bound to accountType in every Data query here, and joined with AND to the
   * time condition for updated contacts.
   */
  private static final String ACCOUNT_SELECTION = ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";

  private final ContentResolver contentResolver;
  private final String accountType;

  public ContactsProvider(ContentResolver contentResolver, String accountType) {
    this.contentResolver = contentResolver;
    this.accountType = accountType;
  }

  /**
   * Counts distinct contacts, not rows: a contact with a name row and two phone rows adds three
   * ids but only one set entry.
   */
  public int getContactsCount() {
    final Set<Long> ids = new HashSet<>();
    try(Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
      new String[]{ContactsContract.Data.CONTACT_ID}, ACCOUNT_SELECTION, new String[]{accountType}, null)) {
      while(cursor.moveToNext()) {
        ids.add(cursor.getLong(0));
      }
    }
    return ids.size();
  }

  public WritableArray getContacts(QueryParams params) {
    return readContacts(params, ACCOUNT_SELECTION, new String[]{accountType});
  }

  /**
   * Same as getContacts, so the account filter, skip and limit all still apply.
   */
  public WritableArray getAllContacts(QueryParams params) {
    return getContacts(params);
  }

  /**
   * The timestamp is truncated, e.g. 1500.9 becomes "1500", and the comparison is strict, so a
   * contact updated at exactly that time is left out.
   */
  public WritableArray getUpdatedContacts(QueryParams params) {
    return readContacts(params,
      ACCOUNT_SELECTION + " AND " + ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?",
      new String[]{accountType, String.valueOf((long) params.getLastUpdatedTimestamp())});
  }

  /**
   * Queried by time alone rather than account type, sorted by contact id; each entry carries only
   * the identifier and the deletion time.
   */
  public WritableArray getDeletedContacts(QueryParams params) {
    final WritableArray contacts = Arguments.createArray();
    try(Cursor cursor = contentResolver.query(ContactsContract.DeletedContacts.CONTENT_URI,
      new String[]{ContactsContract.DeletedContacts.CONTACT_ID,
        ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP},
      ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP + " > ?",
      new String[]{String.valueOf((long) params.getLastDeletedTimestamp())},
      ContactsContract.DeletedContacts.CONTACT_ID)) {
      while(cursor.moveToNext()) {
        final WritableMap contact = Arguments.createMap();
        contact.putString(Field.identifier.getKey(), String.valueOf(cursor.getLong(0)));
        contact.putDouble(Field.lastDeletedTimestamp.getKey(), cursor.getLong(1));
        contacts.pushMap(contact);
      }
    }
    return contacts;
  }

  /**
   * Skips params' skip contacts and reads up to limit more; each data row fills the asked fields
   * whose content item type it carries (fields without one read any row).
   */
  private WritableArray readContacts(QueryParams params, String selection, String[] selectionArgs) {
    // Copied so that removing lastDeletedTimestamp below leaves the caller's QueryParams list
    // untouched.
    final List<Field> fields = new ArrayList<>(params.getFields());
    // The deleted timestamp lives in the deleted-contacts table, not among the data rows.
    fields.remove(Field.lastDeletedTimestamp);
    // CONTACT_ID and MIMETYPE must be columns 0 and 1, since the loop and Contact.read read them
    // by position; the LinkedHashSet keeps that order and drops columns shared by two fields.
    final Set<String> projection = new LinkedHashSet<>();
    projection.add(ContactsContract.Data.CONTACT_ID);
    projection.add(ContactsContract.Data.MIMETYPE);
    for(Field field : fields) {
      Collections.addAll(projection, field.getProjection());
    }

    final WritableArray contacts = Arguments.createArray();
    // Computed as a long so skip + limit cannot overflow, e.g. skip 5 with limit Integer.MAX_VALUE
    // stays positive.
    final long end = (long) params.getSkip() + params.getLimit();
    long index = -1;
    long contactId = -1;
    Contact contact = null;
    // Sorting by contact id, then by row id, keeps each contact's rows together, which the
    // grouping below relies on.
    try(Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
      projection.toArray(new String[0]), selection, selectionArgs,
      ContactsContract.Data.CONTACT_ID + ", " + ContactsContract.Data._ID)) {
      while(cursor.moveToNext()) {
        final long id = cursor.getLong(0);
        // Trace with skip 1, limit 2 (end 3) and contacts 10, 11, 12, 13: 10 gets index 0 and is
        // skipped with a null contact, 11 and 12 are read, and at 13 the index reaches 3, so 12 is
        // pushed and the loop stops, giving 11 and 12.
        if(id != contactId) {
          if(contact != null) {
            contacts.pushMap(contact.toMap());
          }
          contactId = id;
          if(++index >= end) {
            // Nulled because that contact was already pushed above, so the push after the loop
            // adds nothing twice.
            contact = null;
            break;
          }
          contact = index < params.getSkip() ? null : new Contact(id, fields);
        }
        if(contact != null) {
          contact.read(cursor);
        }
      }
    }
    // Pushes the last contact when the cursor ran out before end was reached.
    if(contact != null) {
      contacts.pushMap(contact.toMap());
    }
    return contacts;
  }

  /**
   * Holds one contact's values: single-column fields go straight into map, multi-column fields
   * gather one row map per matching data row in rows, and toMap adds those lists.
   */
  private static class Contact {
    private final List<Field> fields;
    private final WritableMap map = Arguments.createMap();
    private final Map<Field, WritableArray> rows = new LinkedHashMap<>();

    Contact(long id, List<Field> fields) {
      this.fields = fields;
      if(fields.contains(Field.identifier)) {
        map.putString(Field.identifier.getKey(), String.valueOf(id));
      }
    }

    void read(Cursor cursor) {
      final String mimetype = cursor.getString(1);
      for(Field field : fields) {
        final String[] columns = field.getProjection();
        final String type = field.getContentItemType();
        // Skips fields with no columns, and typed fields on rows of another MIME type; fields
        // without a type read every row.
        if(columns.length == 0 || type != null && !type.equals(mimetype)) {
          continue;
        }
        // Birthday and dates share event rows: a TYPE_BIRTHDAY row feeds birthday only, and any
        // other event type feeds dates only.
        if(field == Field.birthday || field == Field.dates) {
          final boolean isBirthday = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Event.TYPE))
            == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
          if(isBirthday != (field == Field.birthday)) {
            continue;
          }
        }
        if(columns.length == 1) {
          final int column = cursor.getColumnIndexOrThrow(columns[0]);
          // The first non-null value wins; later rows cannot overwrite it.
          if(!map.hasKey(field.getKey()) && !cursor.isNull(column)) {
            put(map, field.getKey(), cursor, column);
          }
        } else {
          // Each matching row adds one map keyed by column name, so two matching rows give a list
          // of two maps.
          final WritableMap row = Arguments.createMap();
          for(String name : columns) {
            put(row, name, cursor, cursor.getColumnIndexOrThrow(name));
          }
          WritableArray list = rows.get(field);
          if(list == null) {
            list = Arguments.createArray();
            rows.put(field, list);
          }
          list.pushMap(row);
        }
      }
    }

    /**
     * Adds the row lists after the single values; readContacts calls this once per contact, after
     * its last row.
     */
    WritableMap toMap() {
      for(Map.Entry<Field, WritableArray> entry : rows.entrySet()) {
        map.putArray(entry.getKey().getKey(), entry.getValue());
      }
      return map;
    }

    /**
     * Binary data travels as Base64 text.
     */
    private static void put(WritableMap map, String key, Cursor cursor, int column) {
      switch(cursor.getType(column)) {
        case Cursor.FIELD_TYPE_NULL:
          map.putNull(key);
          break;
        case Cursor.FIELD_TYPE_INTEGER:
          // Integers go out as doubles, so values beyond 2^53 lose precision.
          map.putDouble(key, cursor.getLong(column));
          break;
        case Cursor.FIELD_TYPE_FLOAT:
          map.putDouble(key, cursor.getDouble(column));
          break;
        case Cursor.FIELD_TYPE_BLOB:
          map.putString(key, Base64.encodeToString(cursor.getBlob(column), Base64.NO_WRAP));
          break;
        default:
          // Strings, and any type not listed above, are read with getString.
          map.putString(key, cursor.getString(column));
      }
    }
  }
}
