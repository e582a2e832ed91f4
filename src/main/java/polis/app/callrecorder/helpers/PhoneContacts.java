/*
 * Looks up phone contacts by number through the contacts content provider, returning a display
 * name, a contact id, the contact's photo as a bitmap, or a URI for that photo. Both photo methods
 * first turn the number into a contact id with the private id lookup and then query by that id.
 * The name and photo lookups catch exceptions and fall back to the "unknown" string or null. The
 * id lookup runs outside their try blocks, so its exceptions reach the caller.
 */
package polis.app.callrecorder.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.io.InputStream;

import polis.app.callrecorder.R;

public class PhoneContacts {
    /**
     * Used for every content-resolver query and for the "unknown" string resource.
     */
    private Context context;

    public PhoneContacts(Context context) {
        this.context = context;
    }

    /**
     * Returns the display name of the first contact matching the number, or the "unknown" string
     * when no row matches or the lookup throws.
     */
    public String getContactName(String contactPhoneNumber) {
        String contctName = context.getString(R.string.unknowun);
        try {
            // Uri.encode escapes the number so characters such as '+' or '#' stay inside a single
            // path segment of the phone-lookup filter URI.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactPhoneNumber));
            // Only the display name column is projected, so column 0 is the name read below.
            Cursor c = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME},
                    null, null, null);
            // With no match the default name is kept.
            if (c.moveToFirst()) {
                contctName = c.getString(0);
            }
            c.close();
        } catch (Exception e) {

        }
        return contctName;
    }

    /**
     * Resolves a number to a contact id by walking every matching row. When several contacts share
     * the number, the id from the last row is kept.
     */
    private int getContactIDFromNumber(String contactPhoneNumber) {
        // The number is escaped here for the same reason as in getContactName.
        contactPhoneNumber = Uri.encode(contactPhoneNumber);
        // -1 is what callers get when no contact matches the number; no contact has that id.
        int phoneContactID = -1;
        Cursor contactLookupCursor = context.getContentResolver()
                .query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                            contactPhoneNumber), new String[]{
                        PhoneLookup.DISPLAY_NAME, PhoneLookup._ID
                }, null, null, null);
        while (contactLookupCursor.moveToNext()) {
            phoneContactID = contactLookupCursor.getInt(contactLookupCursor
                    .getColumnIndexOrThrow(PhoneLookup._ID));
        }
        contactLookupCursor.close();
        return phoneContactID;
    }

    /**
     * Decodes the contact's photo into a Bitmap. It returns null when the provider gives no stream
     * or when opening, decoding or closing throws.
     */
    public Bitmap openPhoto(String contactPhoneNumber) {
        int contactId = getContactIDFromNumber(contactPhoneNumber);
        Bitmap photo = null;
        try {
            // The final true asks openContactPhotoInputStream for the high-resolution photo when
            // one exists, falling back to the thumbnail.
            InputStream inputStream = ContactsContract.Contacts
                    .openContactPhotoInputStream(
                            context.getContentResolver(),
                            ContentUris.withAppendedId(
                                    ContactsContract.Contacts.CONTENT_URI,
                                    contactId
                            ), true);

            if (inputStream != null) {
                photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (Exception e) {
        }
        return photo;
    }

    /**
     * Returns the contact's photo directory URI only after checking that the contact has a Data
     * row with the photo mime type. It returns null when no such row exists, when the query gives
     * a null cursor, or when the query throws.
     */
    public Uri getPhotoUri(String contactPhoneNumber) {
        Uri uri = null;
        int contactId = getContactIDFromNumber(contactPhoneNumber);
        try {
            Cursor cur = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
                            + ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/photo'",
                    null, null);
            if (cur != null) {
                if (!cur.moveToFirst()) {
                    cur.close();
                    return null; // no photo
                }
                cur.close();
            } else {
                return null; // error in cursor process
            }
            // Built as contacts/<id>/photo, an address that is only handed out once a photo row
            // was found above.
            uri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    contactId), ContactsContract.Contacts.Photo
                    .CONTENT_DIRECTORY);

        } catch (Exception e) {

        }
        return uri;
    }
}
