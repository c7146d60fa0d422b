package ru.ps.voidmoon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Base activity that ties VoidMoonApplication.syncHost and the app-wide syncCallback to this
 * activity's lifecycle. Subclasses supply the UI hooks.
 */
public abstract class BaseActivity2 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // syncCallback is static and its callback holds this activity. Clearing it on pause stops
        // it from calling into an activity that is not in front.
        detachCallbacks();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // When finishing, syncHost gets setStage(0) and the Google service is stopped. When
        // destroyed without finishing, such as for a configuration change, storeEditedText runs
        // instead.
        if (isFinishing()) {

            if (VoidMoonApplication.syncHost != null) {
                VoidMoonApplication.syncHost.setStage(0);
            }

            stopSyncService();
        } else {
            storeEditedText();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h) {
        // syncCallback must be installed before onFinish so any callbacks it triggers reach this
        // activity.
        attachCallbacks();
        if (VoidMoonApplication.syncHost != null) {
            VoidMoonApplication.syncHost.onFinish();
        }
        startSyncService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 872290 must match the code used in handleIntent below. 160597 results are ignored.
        if (requestCode == 160597) {
            // Nothing to do here
        } else if (requestCode == 872290) {

            // onPause cleared syncCallback while the launched activity was in front, and this runs
            // before onResume, so it is installed again here.
            attachCallbacks();

            if (VoidMoonApplication.syncHost != null) {
                // -1 is Activity.RESULT_OK.
                VoidMoonApplication.syncHost.onResult(resultCode == -1, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startSyncService() {

        // Nothing happens unless startGoogleService returns true. Signed-in follows isConnected, or false
        // when there is no syncHost.
        if (VoidMoonApplication.startGoogleService(this)) {

            setSignedIn(VoidMoonApplication.syncHost != null ? VoidMoonApplication.syncHost.isConnected() : false);

            if (VoidMoonApplication.syncHost != null) {

                showEntry(VoidMoonApplication.syncHost.getNames(), VoidMoonApplication.syncHost.getSelected());

                final int mode = VoidMoonApplication.syncHost.getMode();

                // Mode 1 fills the editor and restores the edit text before
                // onStatusChanged. Mode 2 only reports the status. Any other value stops after
                // showEntry.
                if (mode == 1) {

                    showEditor(VoidMoonApplication.syncHost.getNames(), VoidMoonApplication.syncHost.getSelected());
                    restoreEditText();
                    onStatusChanged(mode);
                }
                else
                if (mode == 2) {
                    onStatusChanged(mode);
                }
            }
        }
    }

    private void stopSyncService() {

        // Stops the service started in startSyncService; this is reached only from a finishing
        // onDestroy.
        VoidMoonApplication.stopGoogleService(this);
    }

    private void attachCallbacks() {
        // Replaces any earlier syncCallback with one that forwards each call to this instance.
        VoidMoonApplication.syncCallback = new ActivityCallback(this) {
            @Override
            public void showMessage(final String message) {
                BaseActivity2.this.showMessage(message);
            }

            @Override
            public void onSignedIn() { BaseActivity2.this.onSignedIn(); }

            @Override
            public void onSignedOut() { BaseActivity2.this.onSignedOut(); }

            @Override
            public void onServiceDestroyed() {
                BaseActivity2.this.onServiceDestroyed();
            }

            @Override
            public void onDisconnected() {
                BaseActivity2.this.onDisconnected();
            }

            @Override
            public void handleIntent(final Intent intent) {
                // The ad container is paused before launching. The result comes back through
                // onActivityResult with 872290.
                BaseActivity2.this.stashEditText();
                BaseActivity2.this.startActivityForResult(intent, 872290);
            }

            @Override
            public void updateView(boolean toAppend, boolean success, boolean end) {
                BaseActivity2.this.updateView(toAppend, success, end);
            }

            @Override
            public void refreshView() {
                // refreshView is the same as updateView(true, true, false).
                BaseActivity2.this.updateView(true, true, false);
            }

            @Override
            public void resetMode() {
                BaseActivity2.this.resetMode();
            }

            @Override
            public void switchMode(int mode) {
                BaseActivity2.this.switchMode(mode);
            }

            // onConnected has no effect here.
            @Override
            public void onConnected() {

            }

            @Override
            public void onEntryChanged(int index, ItemSelection item) {
                BaseActivity2.this.onEntryChanged(index, item);
            }
        };
    }

    private void detachCallbacks() {

        if (VoidMoonApplication.syncHost != null) {
            VoidMoonApplication.syncHost.onCancel();
        }

        VoidMoonApplication.syncCallback = null;
    }

    protected abstract void storeEditedText();
    protected abstract void onStatusChanged(int mode);
    protected abstract void onEntryChanged(int index, ItemSelection item);
    protected abstract void showMessage(String message);
    protected abstract void setSignedIn(boolean signedIn);
    protected abstract void updateView(boolean toAppend, boolean success, boolean end);
    protected abstract void showEditor(String[] names, int count);
    protected abstract void showEntry(String[] names, int count);
    protected abstract void resetMode();
    protected abstract void switchMode(int mode);
    protected abstract void onDisconnected();
    protected abstract void onSignedIn();
    protected abstract void onSignedOut();
    protected abstract void onServiceDestroyed();
    protected abstract void stashEditText();
    protected abstract void restoreEditText();


    protected void signIn(boolean mode) {
        if (VoidMoonApplication.syncHost != null) {
            VoidMoonApplication.syncHost.signIn(mode);
        }
    }

    protected void signOut() {
        if (VoidMoonApplication.syncHost != null) {
            VoidMoonApplication.syncHost.signOut();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always finishes the activity and is consumed, so super.onKeyDown never receives
            // it.
            return handleBackPress();
        }

        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBackPress() {

        if (VoidMoonApplication.syncHost != null) {
            if (VoidMoonApplication.syncHost.isReady()) {
                finish();
                return true;
            }
        }

        finish();
        return true;
    }

    protected void showLogoutDialog() {

        new AlertDialog.Builder(this)
                .setMessage(VoidMoonApplication.getLocalized(this, "wouldyoulogout"))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Yes forwards to syncHost.signOut through signOut. No just closes
                    // the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        signOut();

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }
}
