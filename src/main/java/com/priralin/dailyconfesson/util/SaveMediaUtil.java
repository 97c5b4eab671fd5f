/*
 * Saves a bitmap as a PNG into the shared Pictures/DailyConfession collection through MediaStore.
 * It returns the new item's content URI, or null if the stream cannot be opened or written.
 */
package com.priralin.dailyconfesson.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class SaveMediaUtil {

    public  static Uri saveImage(Context context,Bitmap finalBitmap,String filename){
        Uri uri = null;
        ContentValues contentValues = new ContentValues();
        // A null or empty name is replaced by the current time in milliseconds plus ".jpg".
        if(filename==null||filename.length()<=0){
            filename=System.currentTimeMillis()+".jpg";
        }
        contentValues.put(MediaStore.MediaColumns.TITLE,filename);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,filename);
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, hence the division on the first
        // only.
        contentValues.put(MediaStore.MediaColumns.DATE_ADDED,System.currentTimeMillis()/1000);
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN,System.currentTimeMillis());
        // RELATIVE_PATH is honored from API 29 on; Helper.saveDefaultAvatar calls this only above
        // API 29.
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,"Pictures/DailyConfession");

        uri=context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,contentValues);
        try {
            OutputStream outputStream=context.getContentResolver().openOutputStream(uri);
            finalBitmap.compress(Bitmap.CompressFormat.PNG,100,outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            uri = null;
        } catch (IOException e) {
            e.printStackTrace();
            uri = null;
        }
        return uri;
    }
}
