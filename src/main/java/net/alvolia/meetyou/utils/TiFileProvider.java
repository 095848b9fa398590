/*
 * Wraps FileProvider.getUriForFile with this app's fixed authority string, so callers need only a
 * context and a file.
 */
package net.alvolia.meetyou.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class TiFileProvider {
    public static Uri getUriForFile(Context context, File file){
        return FileProvider.getUriForFile(context, "net.alvolia.meetyou.fileprovider", file);
    }
}
