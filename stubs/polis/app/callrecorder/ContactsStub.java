/*
 * Stand-in for the phone's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric lacks. Test class path only; tests and StartApp register it with Robolectric. It
 * holds the contacts inserted into it (values with PhoneLookup.DISPLAY_NAME and PhoneLookup.NUMBER)
 * and answers a PhoneLookup query with those whose number matches the one the URI ends with.
 */
package polis.app.callrecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsStub extends ContentProvider {

	private final List<ContentValues> contacts = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		contacts.add(values);
		return Uri.withAppendedPath(uri, String.valueOf(contacts.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		String number = uri.getLastPathSegment();
		for (ContentValues contact : contacts) {
			if (PhoneNumberUtils.compare(number, contact.getAsString(PhoneLookup.NUMBER))) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++)
					row[i] = contact.get(projection[i]);
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
