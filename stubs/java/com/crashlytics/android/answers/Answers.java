package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

// Stands in for the crash reporter's answers kit (plain).
public class Answers extends Kit {
}
