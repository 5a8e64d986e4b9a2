package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

// Stands in for the crash reporter's core kit (plain: records nothing).
public class CrashlyticsCore extends Kit {
	final boolean disabled;

	public CrashlyticsCore() {
		this(false);
	}

	CrashlyticsCore(boolean disabled) {
		this.disabled = disabled;
	}

	public static class Builder {
		public boolean disabled;

		public CrashlyticsCore build() {
			return new CrashlyticsCore(disabled);
		}
	}
}
