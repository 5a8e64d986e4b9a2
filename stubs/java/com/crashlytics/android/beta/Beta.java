package com.crashlytics.android.beta;

import io.fabric.sdk.android.Kit;

// Stands in for the crash reporter's beta kit (plain).
public class Beta extends Kit {
}
