package unnamed;

import android.os.Environment;

/**
 * State of the shared (external) storage that holds the audio cache.
 */
public final class StorageState {

    private StorageState() {
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
