package pl.obsalix;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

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

    /**
     * Null until onCreate has run.
     */
    public static PocztaApplication getInstance() {
        return instance;
    }

    /** Initialize Crashlytics crash reporter kits and set a global variable instance */
    @Override
    public void onCreate() {
        super.onCreate();
        // Build the core kit (not disabled)
        CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();
        coreBuilder.disabled = false;
        CrashlyticsCore core = coreBuilder.build();
        Kit[] kits = new Kit[2];
        // The builder is new, so core is still null here and the first check does not throw.
        Crashlytics.Builder kitBuilder = new Crashlytics.Builder();
        if (kitBuilder.core != null) {
            throw new IllegalStateException("CrashlyticsCore Kit already set.");
        }
        kitBuilder.core = core;
        if (kitBuilder.coreBuilder != null) {
            if (kitBuilder.core != null) {
                throw new IllegalStateException("Must not use Deprecated methods delay(), disabled(), listener(), pinningInfoProvider() with core()");
            }
            kitBuilder.core = kitBuilder.coreBuilder.build();
        }
        if (kitBuilder.answers == null) {
            kitBuilder.answers = new Answers();
        }
        if (kitBuilder.beta == null) {
            kitBuilder.beta = new Beta();
        }
        if (kitBuilder.core == null) {
            kitBuilder.core = new CrashlyticsCore();
        }
        // kits[0] carries the core built above; kits[1] is a second default instance passed along
        // with it.
        kits[0] = new Crashlytics(kitBuilder.answers, kitBuilder.beta, kitBuilder.core);
        kits[1] = new Crashlytics();
        Fabric.with(this, kits);

        // Assign this class instance as global state variable
        instance = this;
    }

    /** Specifies whether user is logged in or not. If user has logged out we also reset
     * the locked field */
    public final synchronized void setLoggedIn(boolean loggedIn) {
        // Logging out always clears the lock, which keeps the rule locked implies loggedIn.
        this.loggedIn = loggedIn;
        if (!loggedIn) locked = false; // Reset the lock flag
    }

    /**
     * Specifies whether to lock the application or not. Locking also marks the user
     * as logged in.
     * */
    public final synchronized void setLocked(boolean locked) {
        this.locked = locked;
        // Same rule from the other side: locking turns loggedIn on and never off.
        if (locked) loggedIn = true; // May set to true ONLY, you cannot make it false!
    }

    public final synchronized boolean isLocked() {
        return this.locked;
    }
}
