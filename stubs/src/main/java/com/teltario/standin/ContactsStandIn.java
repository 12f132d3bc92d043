package com.teltario.standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the contacts provider (authority com.android.contacts), another app that the
 * in-call app queries. It keeps the contacts given to it (addContact, addBirthday, addToGroup) in
 * tables and answers the app's queries on them: the phone lookups (phone_lookup and
 * phone_lookup_enterprise), a contact by its id or lookup Uri and its photo, the photo's image
 * opened as a file (display_photo, a contact's photo), raw contacts, data rows (phone numbers,
 * birthday events, group memberships) and groups. Every other query gets an empty cursor.
 */
public class ContactsStandIn extends ReadOnlyProvider {

    private static final String PHOTO_URI = "'content://com.android.contacts/display_photo/' || c._id";
    private static final String LOOKUP = "SELECT c._id AS _id, c._id AS contact_id, c.lookup AS lookup,"
            + " c.display_name AS display_name, d.data1 AS number, d.data4 AS normalized_number,"
            + " d.data2 AS type, NULL AS label,"
            + " CASE WHEN c.photo IS NULL THEN NULL ELSE " + PHOTO_URI + " END AS photo_uri,"
            + " CASE WHEN c.photo IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/'"
            + " || c._id || '/photo' END AS photo_thumb_uri"
            + " FROM data d JOIN contacts c ON d.contact_id = c._id"
            + " WHERE d.mimetype = ? AND PHONE_NUMBERS_EQUAL(d.data1, ?, 0)";

    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    /** Adds a contact with one phone number; returns its id. */
    public long addContact(String name, String number) {
        return addContact(name, number, null);
    }

    /** Adds a contact with one phone number and a photo (the image file's bytes); returns its id. */
    public long addContact(String name, String number, byte[] photo) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("photo", photo);
        long id = db.insert("contacts", null, contact);
        db.execSQL("UPDATE contacts SET lookup = 'lookup' || _id WHERE _id = ?", new Object[] {id});
        ContentValues raw = new ContentValues();
        raw.put("contact_id", id);
        db.insert("raw_contacts", null, raw);
        addData(id, Phone.CONTENT_ITEM_TYPE, number, String.valueOf(Phone.TYPE_MOBILE),
                PhoneNumberUtils.normalizeNumber(number));
        return id;
    }

    /** Gives the contact a birthday event, e.g. "1990-02-16". */
    public void addBirthday(long contactId, String date) {
        addData(contactId, Event.CONTENT_ITEM_TYPE, date, String.valueOf(Event.TYPE_BIRTHDAY), null);
    }

    /** Makes the contact a member of the group of that title, which is made if missing. */
    public void addToGroup(long contactId, String title) {
        long groupId = DatabaseUtils.longForQuery(db, "SELECT coalesce(max(_id), 0) FROM groups WHERE title = ?",
                new String[] {title});
        if (groupId == 0) {
            ContentValues group = new ContentValues();
            group.put("title", title);
            groupId = db.insert("groups", null, group);
        }
        addData(contactId, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId), null, null);
    }

    private void addData(long contactId, String mimetype, String data1, String data2, String data4) {
        ContentValues data = new ContentValues();
        data.put("contact_id", contactId);
        data.put("raw_contact_id", DatabaseUtils.longForQuery(db,
                "SELECT _id FROM raw_contacts WHERE contact_id = ?", new String[] {String.valueOf(contactId)}));
        data.put("mimetype", mimetype);
        data.put("data1", data1);
        data.put("data2", data2);
        data.put("data4", data4);
        db.insert("data", null, data);
    }

    @Override
    public boolean onCreate() {
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT, photo BLOB)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data4 TEXT, is_super_primary INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> segments = uri.getPathSegments();
        String table = segments.isEmpty() ? "" : segments.get(0);
        if (table.startsWith("phone_lookup") && segments.size() > 1) {
            return db.rawQuery(LOOKUP, new String[] {Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()});
        }
        if (table.equals("contacts") && segments.size() > 1) {
            String[] id = {contactId(segments)};
            return "photo".equals(uri.getLastPathSegment())
                    ? db.rawQuery("SELECT photo AS data15 FROM contacts WHERE _id = ?", id)
                    : db.query("contacts", projection, "_id = ?", id, null, null, sortOrder);
        }
        if (table.equals("raw_contacts") || table.equals("data") || table.equals("groups")) {
            return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }
        return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
    }

    /** The contact of contacts/ID... or contacts/lookup/KEY[/ID]...; the id is checked against the key. */
    private String contactId(List<String> segments) {
        if (!segments.get(1).equals("lookup")) {
            return segments.get(1);
        }
        return String.valueOf(DatabaseUtils.longForQuery(db,
                "SELECT coalesce(max(_id), 0) FROM contacts WHERE lookup = ?", new String[] {segments.get(2)}));
    }

    /** The photo of display_photo/ID or of contacts/.../photo, as a file to read. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        String id = segments.get(0).equals("display_photo") ? segments.get(1) : contactId(segments);
        try (Cursor cursor = db.rawQuery("SELECT photo FROM contacts WHERE _id = ?", new String[] {id})) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(getContext().getCacheDir(), "contact_photo_" + id);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(cursor.getBlob(0));
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
