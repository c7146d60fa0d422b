// Stand-in for the Google Drive Android API's DriveContents (see Drive): the bytes of a file opened
// for reading, or written to a buffer that commit (or DriveFolder.createFile) stores.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final File file;
    private final int mode;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private InputStream input;

    DriveContents(File file, int mode) {
        this.file = file;
        this.mode = mode;
    }

    public OutputStream getOutputStream() {
        return buffer;
    }

    public InputStream getInputStream() {
        if (input == null && file != null && mode == DriveFile.MODE_READ_ONLY) {
            try {
                input = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        return input;
    }

    void writeTo(File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            buffer.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * The change set is ignored here; the real commit also applies its metadata changes and
     * accepts MODE_READ_WRITE contents, which this stub rejects.
     */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        Status status = Status.FAILURE;
        if (DriveApi.appFolder(client) != null && file != null && mode == DriveFile.MODE_WRITE_ONLY && file.exists()) {
            try {
                writeTo(file);
                status = Status.SUCCESS;
            } catch (IOException e) {
                status = Status.FAILURE;
            }
        }
        return new PendingResult<Status>(status);
    }

    public void discard(GoogleApiClient client) {
        try {
            if (input != null) input.close();
        } catch (IOException e) {
            // nothing was written, so nothing is lost
        }
        input = null;
    }
}
