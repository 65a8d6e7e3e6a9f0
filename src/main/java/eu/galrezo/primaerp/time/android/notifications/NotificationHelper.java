/*
 * Builds and posts the app's notifications on the application context. On Android 8 and later,
 * constructing a helper first creates the three notification channels whenever the stored channel
 * version is below VERSION. Three public builders each target one channel with the shared icon and
 * title; two of them also open the main activity on tap. notify and cancel go through
 * NotificationManagerCompat by id, so reusing an id replaces the earlier notification.
 */
package eu.galrezo.primaerp.time.android.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import eu.galrezo.primaerp.time.android.BuildConfig;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Preferences;

public class NotificationHelper {

    /**
     * The id for the ongoing running-stopwatch notification.
     */
    public static final int RUNNING_STOPWATCH_ID = 111;
    /**
     * NotificationDisplayer posts under these ids as well, so both paths replace the same
     * notifications.
     */
    public static final int PROLONGED_STOPWATCHES_ID = 462;
    public static final int WORKDAY_END_ID = 465;
    public static final int DURING_DAY_ID = 467;

    /**
     * Raising this value makes the next construction run initNotificationChannels again.
     */
    private static final int VERSION = 1;

    /**
     * Each channel id must match between channel creation and the builders that target it.
     */
    private static final String CHANNEL_SYNCHRONIZATION_ID = "synchronization";
    private static final String CHANNEL_NOTIFICATIONS_ID = "notifications";
    private static final String CHANNEL_STOPWATCH_ID = "stopwatch";

    @NonNull
    public static NotificationHelper from(@NonNull Context context) {
        // Returns a new helper on each call, and each construction repeats the channel-version
        // check.
        return new NotificationHelper(context);
    }

    @NonNull
    private final Context mContext;

    private NotificationHelper(@NonNull Context context) {
        // Only the application context is kept, so the helper holds no activity.
        mContext = context.getApplicationContext();

        // Channels exist only from Android 8. On older versions the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Preferences.getNotificationChannelsVersion(context) < VERSION) {
                initNotificationChannels(context);
            }
        }
    }

    @NonNull
    public NotificationCompat.Builder getSynchronization(@NonNull String text) {
        return getDefaultBuilder(CHANNEL_SYNCHRONIZATION_ID, text);
    }

    @NonNull
    public NotificationCompat.Builder getStopwatch(@NonNull String text) {
        // Flags 0 reuse any existing main-activity PendingIntent as is. Ongoing keeps the
        // notification from being swiped away.
        return getDefaultBuilderWithIntent(CHANNEL_STOPWATCH_ID, text, 0)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text)
            )
            .setOngoing(true);
    }

    @NonNull
    public NotificationCompat.Builder getNotifications(@NonNull String text, boolean vibrate) {
        // With vibrate on, the defaults are sound plus vibration; otherwise only sound. From
        // Android 8 the channel's own settings take over.
        return getDefaultBuilderWithIntent(CHANNEL_NOTIFICATIONS_ID, text, PendingIntent.FLAG_UPDATE_CURRENT)
            .setAutoCancel(true)
            .setDefaults(vibrate ? NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE : NotificationCompat.DEFAULT_SOUND);
    }

    public void notify(int id, @NonNull NotificationCompat.Builder builder) {
        // Posting under an id that is already shown replaces that notification.
        NotificationManagerCompat.from(getContext()).notify(id, builder.build());
    }

    public void cancel(int id) {
        NotificationManagerCompat.from(getContext()).cancel(id);
    }

    @NonNull
    private NotificationCompat.Builder getDefaultBuilderWithIntent(@NonNull String channelId, @NonNull String text, int flags) {
        // Every caller uses request code 0 and the same intent, so they share one PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0,
            new Intent(getContext(), BuildConfig.TYPE_MAIN_ACTIVITY), flags);

        return getDefaultBuilder(channelId, text)
            .setContentIntent(contentIntent);
    }

    @NonNull
    private NotificationCompat.Builder getDefaultBuilder(@NonNull String channelId, @NonNull String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelId);
        builder.setSmallIcon(R.drawable.ic_notification);
        // The title is "<parent name> / <type name>", from two string resources.
        builder.setContentTitle(String.format("%s / %s", getString(R.string.app_name_parent), getString(R.string.app_name_type)));
        builder.setContentText(text);

        return builder;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void initNotificationChannels(@NonNull Context context) {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Returns before the version is stored, so channel creation is retried by the next helper.
        if (manager == null) {
            return;
        }

        NotificationChannel synchronizationChannel = new NotificationChannel(
            CHANNEL_SYNCHRONIZATION_ID,
            getString(R.string.notification_channel_synchronization),
            NotificationManager.IMPORTANCE_LOW
        );

        manager.createNotificationChannel(synchronizationChannel);

        NotificationChannel notificationsChannel = new NotificationChannel(
            CHANNEL_NOTIFICATIONS_ID,
            getString(R.string.notification_channel_notifications),
            NotificationManager.IMPORTANCE_DEFAULT
        );

        // The vibration preference is read only here, when the channels are created, not when
        // notifications are posted.
        notificationsChannel.enableVibration(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_new_message_vibrate", true));

        manager.createNotificationChannel(notificationsChannel);

        NotificationChannel stopwatchChannel = new NotificationChannel(
            CHANNEL_STOPWATCH_ID,
            getString(R.string.notification_channel_stopwatch),
            NotificationManager.IMPORTANCE_LOW
        );

        manager.createNotificationChannel(stopwatchChannel);

        // Stored last, so an earlier return or failure leaves the version unset and triggers
        // another attempt.
        Preferences.setNotificationChannelsVersion(context, VERSION);
    }

    @NonNull
    private Context getContext() {
        return mContext;
    }

    @NonNull
    private String getString(@StringRes int id) {
        return getContext().getString(id);
    }
}
