package pl.obsalix;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Home screen widget with the count of new mails; a tap opens the app on their account.
 */
public class NotificationWidget extends AppWidgetProvider {

	/** Keeps the count (and the account, when given) and redraws every widget. */
	public static void broadcastMessageCount(Context context, String email, int count) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// A null email keeps the account shown before.
		if (email != null) editor.putString("widgetAccount", email);
		// commit comes before the redraw because views() reads these preferences back.
		editor.putInt("widgetCount", count).commit();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, NotificationWidget.class)), views(context));
	}

	public static boolean hasNewMessages(Context context) {
		// onMessage keeps counting on from the earlier pushes only while this is true.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("widgetCount", 0) > 0;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		appWidgetManager.updateAppWidget(appWidgetIds, views(context));
	}

	private static RemoteViews views(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String email = prefs.getString("widgetAccount", null);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wdg_notification);
		views.setTextViewText(R.id.lblCount, String.valueOf(prefs.getInt("widgetCount", 0)));
		views.setTextViewText(R.id.lblAccount, email == null ? "" : email);
		Intent intent = new Intent(context, PocztaObsalix.class);
		// No account yet (no push so far): just open the app.
		if (email != null) intent.putExtra("toLogin", email);
		// Request code 1 differs from the notification's 0. Their intents differ only in extras,
		// so with one code FLAG_UPDATE_CURRENT would overwrite the other's account.
		views.setOnClickPendingIntent(R.id.wdgNotification, PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		return views;
	}
}
