/*
 * Lists content URIs for every image in the shared external media store, most recently modified
 * first.
 */
package com.lorrenix.subscriber.helpers;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MediaHelper {

    /**
     * Each row's _ID is appended to the collection URI, giving a URI a ContentResolver can open;
     * DATE_MODIFIED is fetched only to sort by, and a null cursor yields an empty list.
     */
    public static List<Uri> getAllShownImagesPath(@NonNull Activity activity) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor;
        int column_index_data;
        List<Uri> listOfAllImages = new ArrayList<>();

        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED };
        final String orderBy = MediaStore.Images.Media.DATE_MODIFIED;
        // Newest images first
        cursor = activity.getContentResolver().query(uri, projection, null, null, orderBy + " DESC");
        if (cursor != null) {
            column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

            while (cursor.moveToNext()) {
                long imageId = cursor.getLong(column_index_data);
                listOfAllImages.add(Uri.withAppendedPath(uri, String.valueOf(imageId)));
            }
            cursor.close();
        }

        return listOfAllImages;

    }

}
