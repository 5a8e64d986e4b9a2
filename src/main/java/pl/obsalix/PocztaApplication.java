package pl.obsalix;

import android.app.Application;

import com.a.a.b.c;
import com.a.a.c.i;

/**
 * Application class keeping track of the global application state.
 */
public class PocztaApplication extends Application {

    /** Instance of "global" state variable */
    private static PocztaApplication instance;
    /** True if we've logged in to mail service */
    private boolean loggedIn = false;
    /** True if application is locked */
    private boolean locked = false;

    public static PocztaApplication getInstance() {
        return instance;
    }

    /** Initialize Crashlytics crash reporter kits and set a global variable instance */
    @Override
    public void onCreate() {
        super.onCreate();
        // Build the core kit (not disabled)
        i.a_2 coreBuilder = new i.a_2();
        coreBuilder.a = false;
        i core = coreBuilder.a();
        a.a.a.a.i[] kits = new a.a.a.a.i[2];
        com.a.a.a_2.a_3 kitBuilder = new com.a.a.a_2.a_3();
        if (kitBuilder.c != null) {
            throw new IllegalStateException("CrashlyticsCore Kit already set.");
        }
        kitBuilder.c = core;
        if (kitBuilder.d != null) {
            if (kitBuilder.c != null) {
                throw new IllegalStateException("Must not use Deprecated methods delay(), disabled(), listener(), pinningInfoProvider() with core()");
            }
            kitBuilder.c = kitBuilder.d.a();
        }
        if (kitBuilder.a == null) {
            kitBuilder.a = new com.a.a.a.a_2();
        }
        if (kitBuilder.b == null) {
            kitBuilder.b = new c();
        }
        if (kitBuilder.c == null) {
            kitBuilder.c = new i();
        }
        kits[0] = new com.a.a.a_2(kitBuilder.a, kitBuilder.b, kitBuilder.c);
        kits[1] = new com.a.a.a_2();
        a.a.a.a.c.a(this, kits);

        // Assign this class instance as global state variable
        instance = this;
    }

    /** Specifies whether user is logged in or not. If user has logged out we also reset
     * the locked field */
    public final synchronized void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        if (!loggedIn) locked = false; // Reset the lock flag
    }

    /**
     * Specifies whether to lock the application or not. Locking also marks the user
     * as logged in.
     * */
    public final synchronized void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) loggedIn = true; // May set to true ONLY, you cannot make it false!
    }

    public final synchronized boolean isLocked() {
        return this.locked;
    }
}
