/*
 * Checks and looks up packages through the stored Context: whether a package belongs to a uid, its
 * application info, and its package info with signatures.
 */
package com.google.android.gms.b;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class ac {
	protected final Context a;

	public ac(Context context) {
		this.a = context;
	}

	@TargetApi(19)
	public final boolean a(int uid, String pkg) {
		// When h.a(19) holds, AppOpsManager.checkPackage decides ownership and throws
		// SecurityException on a mismatch; otherwise the uid's package list is scanned.
		if (com.google.android.gms.common.a.h.a(19)) {
			try {
				AppOpsManager appOps = (AppOpsManager) this.a.getSystemService(Context.APP_OPS_SERVICE);
				appOps.checkPackage(uid, pkg);
				return true;
			} catch (SecurityException e) {
				return false;
			}
		}
		String[] packages = this.a.getPackageManager().getPackagesForUid(uid);
		// getPackagesForUid returns null for an unknown uid, which counts as not owned.
		if (packages == null) {
			return false;
		}
		for (String s : packages) {
			if (pkg.equals(s)) {
				return true;
			}
		}
		return false;
	}

	public final ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = this.a.getPackageManager();
		return packageManager.getApplicationInfo(packageName, flags);
	}

	public final PackageInfo a(String packageName) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = this.a.getPackageManager();
		// GET_SIGNATURES makes the returned PackageInfo include the package's signatures.
		return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
	}
}
