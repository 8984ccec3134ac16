/*
 * Robolectric tests of the RNLorvoTia contacts module, called by name through JsSide as JS would
 * call it, against an in-memory contacts provider. Before each test the provider is registered and
 * MainActivity is built afresh. The contact helper inserts a raw contact for an account type with
 * its data rows. The tests then check counting and paging by account, the fields a contact
 * carries, change tracking by timestamp, the permission request flow through the activity,
 * exported constants and the error for an unknown field key.
 */
package com.lorvotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.android.providers.contacts.ContactsProvider;
import com.facebook.react.bridge.ReadableArray;
import com.lorvotia.contacts.Field;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNLorvoTiaModuleTest {

    private static final String GOOGLE = "com.google";
    private MainActivity activity;
    private JsSide js;

    @Before
    public void start() {
        // Registers the contacts provider under the standard authority, so rows inserted here and
        // the module's queries reach the same store.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new JsSide();
    }

    /** A contact of that account with its display name and data rows (mimetype, column, value...). */
    private static long contact(String accountType, String name, Object... rows) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        // The raw contact id returned here is what the module later reports as the contact's
        // identifier, as allContactsCarryTheirFields checks.
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, raw));
        // The display name row always comes first, so every contact has at least one data row even
        // when no rows are given.
        List<Object> all = new ArrayList<>(List.of(StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name));
        all.addAll(List.of(rows));
        for (int i = 0; i < all.size(); ) {
            ContentValues data = new ContentValues();
            data.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            data.put(ContactsContract.Data.MIMETYPE, (String) all.get(i++));
            // A row's column and value pairs run until the next element starting with "vnd.", the
            // prefix of the ContactsContract mimetypes used here, so column names must not start
            // with it; (Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "1", Phone.CONTENT_ITEM_TYPE,
            // Phone.NUMBER, "2") gives two phone rows.
            while (i < all.size() && !((String) all.get(i)).startsWith("vnd.")) {
                String column = (String) all.get(i++);
                Object value = all.get(i++);
                // Byte arrays go in as blobs for photos; anything else, including int type codes,
                // is stored as its string form.
                if (value instanceof byte[]) data.put(column, (byte[]) value);
                else data.put(column, String.valueOf(value));
            }
            resolver.insert(ContactsContract.Data.CONTENT_URI, data);
        }
        return id;
    }

    private List<Object> contacts(JsSide.Answer answer) {
        // Fails the test unless the call resolved, before the value is read as an array.
        assertTrue(answer.resolved);
        return ((ReadableArray) answer.value).toArrayList();
    }

    private List<Object> names(JsSide.Answer answer) {
        List<Object> names = new ArrayList<>();
        for (Object contact : contacts(answer)) names.add(((Map<?, ?>) contact).get("displayName"));
        return names;
    }

    /** One column of a field's rows. */
    private static List<Object> column(Map<?, ?> contact, String field, String column) {
        List<Object> values = new ArrayList<>();
        // Each field's value is a list of row maps; this picks one column out of each row, keeping
        // row order.
        for (Object row : (List<?>) contact.get(field)) values.add(((Map<?, ?>) row).get(column));
        return values;
    }

    @Test
    public void countsOnlyTheAccountsContacts() {
        // Two phone rows still count as one contact, so the count is of contacts, not data rows;
        // the contact of the other account is left out.
        contact(GOOGLE, "Asha", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "1", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "2");
        contact(GOOGLE, "Ravi");
        contact("com.whatsapp", "Meena");
        assertEquals(2, js.call("RNLorvoTia", "contactsCount", GOOGLE).value);
        // An account with no contacts gives 0, not an error.
        assertEquals(0, js.call("RNLorvoTia", "contactsCount", "com.other").value);
    }

    @Test
    public void rangesPageThroughContactsInIdOrder() {
        for (String name : List.of("A", "B", "C")) {
            contact(GOOGLE, name, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "1", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "2");
        }
        contact("com.whatsapp", "W");
        List<String> fields = List.of("displayName", "phoneNumbers");
        // Arguments are account, offset and page size: offset 0 with size 2 gives the first two,
        // while offset 2 gives only the third because the other account's contact is not in the
        // sequence and phone rows do not count as entries.
        assertEquals(List.of("A", "B"), names(js.call("RNLorvoTia", "getContactsWithRange", GOOGLE, 0, 2, fields)));
        assertEquals(List.of("C"), names(js.call("RNLorvoTia", "getContactsWithRange", GOOGLE, 2, 2, fields)));
    }

    @Test
    public void allContactsCarryTheirFields() {
        byte[] photo = {1, 2, 3};
        long asha = contact(GOOGLE, "Asha Rao",
                StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, "Asha", StructuredName.FAMILY_NAME, "Rao",
                Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+911", Phone.TYPE, Phone.TYPE_MOBILE,
                Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+912", Phone.TYPE, Phone.TYPE_WORK,
                Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "asha@example.com", Email.TYPE, Email.TYPE_HOME,
                Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1990-01-02", Event.TYPE, Event.TYPE_BIRTHDAY,
                Event.CONTENT_ITEM_TYPE, Event.START_DATE, "2015-05-06", Event.TYPE, Event.TYPE_ANNIVERSARY,
                Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photo);
        contact(GOOGLE, "Ravi");
        // Every supported key is requested, so each field the contact has data for comes back.
        List<Object> all = contacts(js.call("RNLorvoTia", "getAllContacts", GOOGLE, List.of("identifier", "displayName",
                "givenName", "familyName", "phoneNumbers", "emailAddresses", "birthday", "dates", "thumbnailImageData")));

        Map<?, ?> first = (Map<?, ?>) all.get(0);
        assertEquals(String.valueOf(asha), first.get("identifier"));
        assertEquals("Asha Rao", first.get("displayName"));
        assertEquals("Asha", first.get("givenName"));
        assertEquals("Rao", first.get("familyName"));
        assertEquals(List.of("+911", "+912"), column(first, "phoneNumbers", Phone.NUMBER));
        // Phone types come back as strings of the platform codes, TYPE_MOBILE being 2 and
        // TYPE_WORK 3.
        assertEquals(List.of("2", "3"), column(first, "phoneNumbers", Phone.TYPE));
        assertEquals(List.of("asha@example.com"), column(first, "emailAddresses", Email.ADDRESS));
        // Event rows are split by type: the birthday goes to birthday, the anniversary to dates.
        assertEquals(List.of("1990-01-02"), column(first, "birthday", Event.START_DATE));
        assertEquals(List.of("2015-05-06"), column(first, "dates", Event.START_DATE));
        assertEquals(List.of("AQID"), column(first, "thumbnailImageData", Photo.PHOTO));
        // The photo URI is built from the contact identifier rather than read from the inserted
        // row.
        assertEquals("content://com.android.contacts/contacts/" + first.get("identifier") + "/photo",
                column(first, "thumbnailImageData", Photo.PHOTO_URI).get(0));

        // A contact with only a name yields only identifier and displayName, so fields without
        // data are left out rather than sent empty; its id is expected to be 2, the raw contact
        // inserted after the first.
        assertEquals(Map.of("identifier", "2", "displayName", "Ravi"), all.get(1));
    }

    @Test
    public void updatedAndDeletedAfterATime() throws InterruptedException {
        contact(GOOGLE, "Old");
        long gone = contact(GOOGLE, "Gone");
        // The pauses put since strictly between the earlier contacts' timestamps and the later
        // changes, even on a millisecond clock.
        Thread.sleep(2);
        // Timestamps are passed as doubles, the number type JS sends.
        double since = System.currentTimeMillis();
        Thread.sleep(2);
        contact(GOOGLE, "New");
        contact("com.whatsapp", "Other");
        RuntimeEnvironment.getApplication().getContentResolver()
                .delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, gone), null, null);
        double now = System.currentTimeMillis();

        // Only the contact created after since in this account counts as updated; the older one,
        // the other account's and the deleted one are all absent.
        assertEquals(List.of("New"), names(js.call("RNLorvoTia", "getContactsUpdatedAfter", GOOGLE, since,
                List.of("displayName"))));
        List<Object> deleted = contacts(js.call("RNLorvoTia", "getContactsDeletedAfter", GOOGLE, since,
                List.of("identifier")));
        assertEquals(1, deleted.size());
        Map<?, ?> entry = (Map<?, ?>) deleted.get(0);
        assertEquals(String.valueOf(gone), entry.get("identifier"));
        double at = (Double) entry.get("lastDeletedTimestamp");
        // The deletion time must fall after since and no later than now, so it is taken when the
        // delete happens.
        assertTrue(at > since && at <= now);
        // With now as the bound nothing is returned, since the deletion is not after it.
        assertEquals(List.of(), contacts(js.call("RNLorvoTia", "getContactsDeletedAfter", GOOGLE, now,
                List.of("identifier"))));
        // After the delete, the older contact and the newer one remain for this account.
        assertEquals(2, js.call("RNLorvoTia", "contactsCount", GOOGLE).value);
    }

    @Test
    public void requestAccessSettlesOnThePermissionResult() {
        // Without the permission the call asks the activity for it and stays pending until a
        // result with the matching request code arrives.
        JsSide.Answer denied = js.call("RNLorvoTia", "requestAccess", GOOGLE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RNLorvoTiaModule.READ_CONTACTS_PERMISSION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        assertFalse(denied.settled);
        // A result under another request code leaves the promise pending.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(denied.settled);
        // An empty grant array, which Android delivers when the request is cancelled, resolves
        // false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals(false, denied.value);
        // A result nobody waits for any more is dropped.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        JsSide.Answer granted = js.call("RNLorvoTia", "requestAccess", GOOGLE);
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, granted.value);

        // Once the permission is held the call resolves true at once without asking again, so the
        // last request is still the earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals(true, js.call("RNLorvoTia", "requestAccess", GOOGLE).value);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void constantsAndAuthorizationStatus() {
        Map<String, Object> constants = ((RNLorvoTiaModule) js.module("RNLorvoTia")).getConstants();
        // Each field constant maps its key to itself; the two extra entries are the authorized and
        // denied status strings.
        for (Field field : Field.values()) {
            assertEquals(field.getKey(), constants.get(field.getKey()));
        }
        assertEquals(Field.values().length + 2, constants.size());
        // The status is read from the current permission on each call, so it changes after the
        // grant while the exported constants do not.
        assertEquals("denied", js.call("RNLorvoTia", "getAuthorizationStatus").value);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("authorized", js.call("RNLorvoTia", "getAuthorizationStatus").value);
        assertEquals("authorized", constants.get("authorized"));
        assertEquals("denied", constants.get("denied"));
    }

    @Test
    public void unknownFieldKeyThrows() {
        // An unknown key in the field list makes the call throw with that key in the message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> js.call("RNLorvoTia", "getAllContacts", GOOGLE, List.of("identifier", "nickName")));
        assertEquals("Unsupported contact key: nickName", e.getMessage());
    }
}
