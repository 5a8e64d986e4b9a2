/*
 * Keeps the three kits it is given; the no-argument constructor makes fresh ones.
 */
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

// Stands in for the crash reporter's main kit, which groups the three kits below.
public class Crashlytics extends Kit {
	final Answers answers;
	final Beta beta;
	final CrashlyticsCore core;

	public Crashlytics() {
		this(new Answers(), new Beta(), new CrashlyticsCore());
	}

	public Crashlytics(Answers answers, Beta beta, CrashlyticsCore core) {
		this.answers = answers;
		this.beta = beta;
		this.core = core;
	}

	public static class Builder {
		public Answers answers;
		public Beta beta;
		public CrashlyticsCore core;
		public CrashlyticsCore.Builder coreBuilder;
	}
}
