/*
 * Static helpers that turn a file path or Uri into a downsampled Bitmap, resolve a content or file
 * Uri to a filesystem path, and put a bitmap into an ImageView inside a row that an AdapterView is
 * currently showing. The Uri decode overload first gets a path from getFilePathFromUri and then
 * runs the path overload.
 */
package com.torlator.images;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class ImageTools {
    
    /**
     * Decodes in two passes. A bounds-only pass fills opts.outWidth without allocating pixels,
     * then a second pass decodes with inSampleSize. A null path returns null.
     */
    @Deprecated
    public static Bitmap decodeToApproximateWidth(String path, int width) {
        Bitmap bm = null;
        if (path != null) {
            if (path.startsWith("file://")) {
                path = Uri.parse(path).getPath();
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // largest power of two not exceeding the width ratio
            int scale = (int)Math.pow(2, (int)(Math.log(opts.outWidth / width) / Math.log(2)));
            // With outWidth 1000 and width 300, integer 1000/300 is 3 and log2 of 3 truncates to
            // 1, so scale is 2 and the image decodes at about 500 pixels wide.
            opts.inSampleSize = scale;
            // This must be turned off again, or the second decode would also return only bounds
            // and no bitmap.
            opts.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(path, opts);
        }
        return bm;
    }
    
    @Deprecated
    public static Bitmap decodeToApproximateWidth(Activity a, Uri uri, int width) {
        return decodeToApproximateWidth(getFilePathFromUri(a, uri), width);
    }

    /**
     * A content URI is queried for the MediaStore DATA column of the first row. Any other URI is
     * parsed as a java.net.URI and made into a File. Returns null when the query finds no row or
     * the string is not valid URI syntax.
     */
    public static String getFilePathFromUri(Context c, Uri selectedImageUri) {
        String path = null;
        if (selectedImageUri.toString().contains("content://")) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = c.getContentResolver().query(selectedImageUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) {
                cursor.close();
            }
        } else {
            try {
                URI uri = new URI(selectedImageUri.toString());
                File file = new File(uri);
                path = file.getAbsolutePath();
            } catch (URISyntaxException e){
                e.printStackTrace();
            }
        }
        return path;
    }

    public static void setListItemBitmap(AdapterView<?> listView, int position, int container_id, Bitmap bitmap) {
        // MATRIX makes the other overload leave the view's scale type unchanged.
        setListItemBitmap(listView, position, container_id, bitmap, ScaleType.MATRIX);
    }

    public static void setListItemBitmap(AdapterView<?> adapterView, int position, int container_id, Bitmap bitmap, ScaleType scaleType) {
        if (bitmap != null) {

            int headers = 0;
            if (adapterView instanceof ListView) {
                ListView listView = (ListView) adapterView;
                headers = listView.getHeaderViewsCount();
            }
            
            int firstVisiblePos = adapterView.getFirstVisiblePosition();
            // This is the child index of the visible row: position 12 with first visible position
            // 10 and one header gives child 3.
            int correctedIndex = position - firstVisiblePos + headers;
            if (correctedIndex >= 0 && correctedIndex <= adapterView.getChildCount()) {
                View itemView = adapterView.getChildAt(correctedIndex);
                if (itemView != null) {
                    ImageView iv = (ImageView)itemView.findViewById(container_id);
                    if (iv != null) {
                        if (scaleType != null && scaleType != ScaleType.MATRIX) {
                            iv.setScaleType(scaleType);
                        }
                        iv.setImageBitmap(bitmap);
                        iv.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
