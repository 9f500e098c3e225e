/*
 * Reports a downloaded file, or an integer error code.
 */
package com.syvozo.gmobile.util;

import java.io.File;

public interface FileDownloadHandler {
    public void onSuccess(File file);
    public void onError(int error);
}
