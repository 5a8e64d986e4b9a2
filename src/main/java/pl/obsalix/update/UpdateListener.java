package pl.obsalix.update;

/** Told on the UI thread how the update check ended. */
public interface UpdateListener {
	/** The installed version is still supported, or the check could not be made. */
	void onNoUpdate();

	/** The dialog asking for an update was closed. */
	void onDialogDismissed();
}
