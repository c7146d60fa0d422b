/*
 * Callback that answers a yes-or-no question given a PackageManager.
 */
package ru.ps.voidmoon;

import android.content.pm.PackageManager;

public interface PackageChecker {


    boolean checkPackage(PackageManager pm);
}
