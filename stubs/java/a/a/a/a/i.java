package a.a.a.a;

import android.content.Context;

// Stands in for the crash reporter's kit base class.
public abstract class i {
	Context context;
}
