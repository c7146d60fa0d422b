// Stand-in for the Google Drive Android API's DriveApi (see Drive): the app folder and new contents.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi {

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        public void release() {
            buffer = null;
        }
    }

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    /** The app folder of the client's account; null when the client is not connected. */
    static File appFolder(GoogleApiClient client) {
        if (client == null || !client.isConnected()) return null;
        String root = System.getProperty(Drive.ROOT_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "gms-drive").getPath());
        File folder = new File(new File(root, client.getAccountName()), "appDataFolder");
        folder.mkdirs();
        return folder;
    }

    /**
     * The client is not checked here; each later call finds the folder from the client passed to
     * it.
     */
    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder();
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        boolean connected = appFolder(client) != null;
        return new PendingResult<DriveContentsResult>(new DriveContentsResult(
                connected ? Status.SUCCESS : Status.FAILURE, connected ? new DriveContents(null, 0) : null));
    }
}
