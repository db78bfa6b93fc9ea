package polis.app.callrecorder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class PhoneContacts {

	private Context context;

	public PhoneContacts(Context context) {
		this.context = context;
	}

	/**
	 * The display name of the contact whose number matches, or the number itself when none does.
	 */
	public String getContactName(String number) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null)
			return number;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : number;
		} finally {
			cursor.close();
		}
	}
}
