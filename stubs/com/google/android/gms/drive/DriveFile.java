// Stand-in for the Google Drive Android API's DriveFile (see Drive): one file of the app folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    public interface DownloadProgressListener {
    }

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    /**
     * The progress listener is never called in this stub.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        boolean ok = DriveApi.appFolder(client) != null && file.isFile();
        return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(
                ok ? Status.SUCCESS : Status.FAILURE, ok ? new DriveContents(file, mode) : null));
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        boolean ok = DriveApi.appFolder(client) != null && file.delete() && file.getParentFile().delete();
        return new PendingResult<Status>(ok ? Status.SUCCESS : Status.FAILURE);
    }
}
