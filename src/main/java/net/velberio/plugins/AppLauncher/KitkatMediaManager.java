package net.velberio.plugins.AppLauncher;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the Uri of a picture into the file path that BitmapFactory and Base64 read.
 */
public class KitkatMediaManager {

	/**
	 * Only this column is asked for, so a provider need not hold any other column.
	 */
	private static final String DATA_COLUMN = MediaStore.MediaColumns.DATA;

	/**
	 * A plain path or a file:// Uri gives its path; a content:// Uri, KitKat's media documents of
	 * pictures (document id like "image:42") among them, gives the _data column of its MediaStore
	 * row.
	 *
	 * @return the file path, or null when nothing is found.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// Any other scheme, http among them, gives null rather than a query.
		if (!"content".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			// Media document: "image:<id>" names a row of MediaStore's images
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if (!"image".equals(split[0])) {
				return null;
			}
			// The last piece of the id is the row: "image:42" queries _id = 42.
			return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID + "=?",
					new String[] { split[split.length - 1] });
		}
		return getDataColumn(context, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { DATA_COLUMN }, selection, selectionArgs, null);
		if (cursor == null) {
			return null;
		}
		try {
			// No row gives null. A provider without the column throws instead.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(DATA_COLUMN)) : null;
		} finally {
			// Closed on every path, the throwing one as well.
			cursor.close();
		}
	}
}
