// Stand-in for the Google Drive Android API (turned down by Google). Each account's app folder is a
// folder on this machine, ROOT_PROPERTY/<account e-mail>/appDataFolder (ROOT_PROPERTY defaults to
// java.io.tmpdir/gms-drive), so what one run writes the next run reads; each file is a sub-folder
// <id>/<title>. Calls answer at once: await() is synchronous, callbacks come on the main looper.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final String ROOT_PROPERTY = "gms.drive.dir";
    public static final Api<Void> API = new Api<Void>();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
