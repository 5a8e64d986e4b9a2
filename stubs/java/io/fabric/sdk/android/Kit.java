package io.fabric.sdk.android;

import android.content.Context;

// Stands in for the crash reporter's kit base class.
public abstract class Kit {
	Context context;
}
