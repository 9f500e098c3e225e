/*
 * Turns an OkHttp response into a downloaded file, written either to a file passed in or to a new
 * temp file in the app cache. A successful response that is not JSON is streamed into that file. A
 * response with Content-type application/json is read as an error reply, and its "error" code is
 * reported. Errors are posted to the main looper before onError runs. onSuccess is called directly
 * on the thread that delivered the response, along with any file name taken from
 * Content-Disposition.
 */
package com.syvozo.gmobile.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileCallback implements Callback {

    private File file;

    public FileCallback(Context context) {
        // Stores null if no temp file could be created, and onResponse then reports -1.
        this.file = getTempFile(context);

    }

    public FileCallback(File file) {
        this.file = file;

    }

    private void handlerError(final int error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onError(error);
            }
        });

    }

    @Override
    public void onFailure(Call call, IOException e) {
        handlerError(-1);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String contentType = response.header("Content-type");
        // Only an exact "application/json" match counts, so a value with parameters such as a
        // charset takes the download path.
        if (contentType != null && contentType.equals("application/json")) {
            String content = response.body().string();
            try {
                JSONObject jsonObject = new JSONObject(content);
                // optInt gives 0 when the reply has no "error" field, so onError(0) can be reached
                // here.
                int error = jsonObject.optInt("error");
                handlerError(error);
            } catch (JSONException e) {
                handlerError(-1);
            }
            return;
        }
        // An HTTP error page, a missing temp file or a failed read or write reports -1.
        if (!response.isSuccessful() || file == null) {
            response.close();
            handlerError(-1);
            return;
        }
        try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
        } catch (IOException e) {
            handlerError(-1);
            return;
        }
        String fileName = getAttachementFileName(response);
        onSuccess(file, fileName);
    }

    private String getAttachementFileName(Response response) {
        String fileName = null;
        String contentDisposition = response.header("Content-Disposition");
        if (contentDisposition != null && contentDisposition.contains("filename=")) {
            // Splitting on quotes takes the first quoted value: attachment; filename="a.txt" gives
            // parts[1] = "a.txt", while an unquoted filename=a.txt leaves a single part and null
            // is returned.
            String [] parts = contentDisposition.split("\"");
            if(parts.length >= 2 && !parts[1].isEmpty()){
                fileName = parts[1];
            }
        }
        return fileName;
    }

    File getTempFile(Context context) {
        File file = null;
        try {
            File dir = context.getCacheDir();
            file = File.createTempFile("temp_", "_file", dir);
        } catch (IOException e) {
            // no temp file could be created; null is returned
        }
        return file;
    }

    public abstract void onSuccess(File file, String fileName);

    public abstract void onError(int error);



}
