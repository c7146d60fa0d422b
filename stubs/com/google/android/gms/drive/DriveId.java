// Stand-in for the Google Drive Android API's DriveId (see Drive): the path of a stored file, kept
// in its string form.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    private static final String PREFIX = "DriveId:";

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    public static DriveId decodeFromString(String s) {
        if (!s.startsWith(PREFIX)) throw new IllegalArgumentException("Invalid DriveId: " + s);
        return new DriveId(new File(s.substring(PREFIX.length())));
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }

    @Override
    public String toString() {
        return PREFIX + file.getPath();
    }
}
