/*
 * Static helpers used across the app: null-aware JSON string reads, integer parsing that yields
 * null on failure, the location of saved report files, file copying, bitmap rotation and stacking,
 * and reading a raw resource into a string.
 */
package com.syvozo.gmobile.wialon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

public class Util {
    /**
     * Returns null when the key is absent or holds JSON null; otherwise it returns optString's
     * text.
     */
    public static String getString(JSONObject object, String name){
        return !object.isNull(name)? object.optString(name) : null;
    }

   /**
    * Returns null for null, non-numeric or out-of-range text: "12a" and "3000000000" both give
    * null.
    */
   public static Integer getInt(String data){
       try {
           return Integer.parseInt(data);
       } catch (NumberFormatException e){
           return null;
       }
   }

   /**
    * The path is files/reports/report.<format>, so "pdf" gives report.pdf. There is one fixed name
    * per format, so each new report overwrites the last, and the result of mkdir is not checked.
    */
   public static File getReportFile(Context context, String format) {
       File folder = new File(context.getFilesDir(), "reports");
       if (!folder.exists())
           folder.mkdir();
       return new File(folder, "report." + format);
   }

   /**
    * Copies in 1024-byte chunks and overwrites dst. Any exception returns false, and
    * try-with-resources closes both streams either way.
    */
   public static boolean copyFile(File src, File dst){
       try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
           byte[] buf = new byte[1024];
           int len;
           while ((len = in.read(buf)) != -1) {
               out.write(buf, 0, len);
           }
           out.flush();
       } catch (Exception e) {
           return false;
       }
       return true;
   }

    public static Bitmap getRotatedBitmap(Bitmap src, int degree){
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // With filtering on, the result grows to the bounding box of the rotated image, so a
        // 100x50 bitmap rotated 90 degrees becomes 50x100.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * The canvas width comes from trailer, and img is centered above it. Example: img 40x50 and
     * trailer 60x20 give a 60x70 bitmap with img at x=10. A wider img gets a negative offset and
     * its sides are cut off.
     */
    public static Bitmap getCombinedBitmap(Bitmap img, Bitmap trailer){
        Bitmap bmOverlay = Bitmap.createBitmap(trailer.getWidth(), img.getHeight() + trailer.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(img, (trailer.getWidth() - img.getWidth())/2, 0, null);
        canvas.drawBitmap(trailer, 0, img.getHeight(), null);
        return bmOverlay;
    }

    /**
     * Each line is appended with '\n', so the result always ends with a newline and "\r\n" endings
     * become "\n". It uses the default charset and returns null on an IOException.
     */
    public static String readRawResourceToString(int rawResourceId, Context context) {
        InputStream inputStream = context.getResources().openRawResource(rawResourceId);

        String line;
        StringBuilder body = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream)))
        {
            while ((line = bufferedReader.readLine()) != null)
            {
                body.append(line);
                body.append('\n');
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return body.toString();
    }

}
