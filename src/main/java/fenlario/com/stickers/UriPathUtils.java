/*
 * Resolves an Android Uri to a file system path string. Document URIs from the external storage,
 * downloads and media providers are first turned into a plain path, or into a content URI plus a
 * row selection. A content URI is then queried for its data column, a file URI gives its path
 * directly, and every other case returns null.
 */
package fenlario.com.stickers;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriPathUtils
{

    @SuppressLint("NewApi")
    public static String getPathFromUri(Context context, Uri uri)
    {

        String selection = null;
        String[] selectionArgs = null;
        // The same data column name is queried whatever the media type.
        String columnName = MediaStore.Images.Media.DATA;

        if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri))
        {
            if (isExternalStorageDocument(uri))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                // For example, the id primary:Pictures/a.png gives the external storage directory
                // plus /Pictures/a.png. The part before the colon is dropped, so ids on other
                // volumes also map under this directory.
                String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            else if (isDownloadsDocument(uri))
            {
                String id = DocumentsContract.getDocumentId(uri);
                // A document id that is not numeric can't be looked up and gives null.
                try
                {
                    // For example, id 42 becomes row 42 of the public downloads content URI, which
                    // is queried below.
                    uri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }
            else if (isMediaDocument(uri))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                // For example, image:17 selects row 17 of the external images table; an unknown
                // type keeps the document URI with the same selection.
                String[] split = docId.split(":");
                String type = split[0];
                if ("image".equals(type))
                {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(type))
                {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(type))
                {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }

        // MediaStore (and general)
        if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            String[] projection = {columnName};
            Cursor cursor = null;
            try
            {
                cursor = context.getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null);
                // A missing data column throws, and so does a null cursor; either case ends in the
                // empty catch and returns null.
                int column_index = cursor.getColumnIndexOrThrow(columnName);
                // Only the first matching row is read.
                if (cursor.moveToFirst())
                {
                    return cursor.getString(column_index);
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            // A file URI already carries the path.
            return uri.getPath();
        }

        return null;
    }

    /**
     * Each of these checks compares the Uri's authority with a provider authority string; a null
     * authority gives false.
     */
    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
