package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file path behind a file or content Uri, or null when it has none. A picker's document Uri
 * is followed to the file: a media document ("image:42") through MediaStore's images, an external
 * storage document ("primary:Pictures/a.jpg") to the path under the storage root.
 */
public class UriToUrl {
	public static String get(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		if (!"content".equals(uri.getScheme()))
			return null;
		String[] projection = { MediaStore.Images.Media.DATA };
		String selection = null;
		String[] selectionArgs = null;
		try {
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
				return "primary".equals(id[0]) ? SysHelper.sdcardRoot + "/" + id[1] : null;
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				selection = MediaStore.Images.Media._ID + "=?";
				selectionArgs = new String[] { DocumentsContract.getDocumentId(uri).split(":", 2)[1] };
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
