// Stand-in for the Google Drive Android API's DriveFolder (see Drive): the app folder of the
// client's account, listed and added to.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class DriveFolder {

    public static class DriveFileResult implements Result {
        private final Status status;

        DriveFileResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        File folder = DriveApi.appFolder(client);
        if (folder == null) return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(Status.FAILURE, null));
        List<Metadata> children = new ArrayList<Metadata>();
        File[] dirs = folder.listFiles();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                String[] titles = dir.list();
                if (titles != null && titles.length == 1) children.add(new Metadata(titles[0], new DriveId(new File(dir, titles[0]))));
            }
        }
        return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(Status.SUCCESS, new MetadataBuffer(children)));
    }

    /**
     * Only the change set's title is used; its MIME type, kept by the real API, is dropped here.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File folder = DriveApi.appFolder(client);
        Status status = Status.FAILURE;
        if (folder != null && changeSet.title != null) {
            File dir = new File(folder, System.currentTimeMillis() + "-" + UUID.randomUUID());
            try {
                if (dir.mkdirs()) {
                    contents.writeTo(new File(dir, changeSet.title));
                    status = Status.SUCCESS;
                }
            } catch (IOException e) {
                status = Status.FAILURE;
            }
        }
        return new PendingResult<DriveFileResult>(new DriveFileResult(status));
    }
}
