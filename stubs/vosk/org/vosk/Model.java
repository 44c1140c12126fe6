// Stand-in for the Vosk speech model (not served for Android here): opens a model folder that
// StorageService copied, and fails like a missing model when the folder or its model.conf is absent.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    final String path;

    public Model(String path) throws IOException {
        if (!new File(path, "model.conf").isFile()) throw new IOException("Failed to create a model");
        this.path = path;
    }

    @Override
    public void close() {}
}
