/*
 * Reports completion with no result, or an error code.
 */
package com.syvozo.gmobile.util;

public interface SimpleCallback {
    public void onSuccess();
    public boolean onError(int error);
}
