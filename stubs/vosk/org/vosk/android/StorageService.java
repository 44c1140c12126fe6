// Stand-in for Vosk's StorageService: copies an asset folder into app storage and returns its path.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageService {
    /**
     * Copies to internal storage every call; Vosk's uses external storage and skips copying when
     * its uuid file matches.
     */
    public static String sync(Context context, String sourcePath, String targetPath) throws IOException {
        File target = new File(new File(context.getFilesDir(), targetPath), sourcePath);
        copy(context.getAssets(), sourcePath, target);
        return target.getAbsolutePath();
    }

    private static void copy(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
            return;
        }
        target.mkdirs();
        for (String child : children) copy(assets, path + "/" + child, new File(target, child));
    }
}
