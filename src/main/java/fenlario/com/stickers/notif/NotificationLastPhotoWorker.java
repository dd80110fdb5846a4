/*
 * A WorkManager task that increments the "notif2" count through DailyCounter on each run and posts
 * a notification only when that count exceeds one and the local hour is within the allowed window.
 * Tapping the notification opens MainActivity on a built back stack with a boolean extra set. On
 * Android O and later a notification channel is registered first, since notifications there
 * require one; the worker reports success in every case.
 */
package fenlario.com.stickers.notif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

import fenlario.com.stickers.DailyCounter;
import fenlario.com.stickers.MainActivity;
import fenlario.com.stickers.R;

public class NotificationLastPhotoWorker  extends Worker {

    public NotificationLastPhotoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Accepts hours 8 to 22 inclusive: 7:59 gives hour 7 and fails, while 22:59 gives hour 22 and
     * passes.
     */
    public static boolean isWithinNotificationHours() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return hour > 7 && hour < 23;
    }

    private void showNotification() {

        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("notification_last_photo_show", null);

        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        // The boolean extra uses the same key as the analytics event logged above.
        resultIntent.putExtra("notification_last_photo_show", true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // Adds MainActivity's declared parent activities beneath it, so Back from the opened
        // screen follows that hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId = "";
        // Notification channels exist only from Android O, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentTitle(getApplicationContext().getString(R.string.main_name))
                .setContentText(getApplicationContext().getString(R.string.notif_message)+" \uD83D\uDE01 \uD83D\uDE0D \uD83E\uDD2A \u270D\uD83C\uDFFC \uD83D\uDCF7")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent)
                .setCategory(NotificationCompat.CATEGORY_EVENT);

        Notification notification = builder.build();

        // The fixed id 0 replaces any earlier notification from this worker instead of stacking a
        // new one.
        notificationManager.notify(0, notification);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public String createNotificationChannel(NotificationManager notificationManager){
        // Reusing a constant id means repeated runs update the same channel rather than adding new
        // ones.
        String channelId = "wefth6755rty";
        String channelName = getApplicationContext().getString(R.string.app_name);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        // The importance is lowered to default before registration, so the channel is created with
        // default rather than high importance.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    @NonNull
    @Override
    public Result doWork() {

        DailyCounter dailyCounter = new DailyCounter(getApplicationContext());
        long count = dailyCounter.increment("notif2");
        // The first counted run never notifies: a count of 1 is skipped, while a count of 2 at
        // 10:00 shows the notification.
        if (count > 1 && isWithinNotificationHours()) {
            showNotification();
        }
        // Success is returned whether or not a notification was posted, so WorkManager does not
        // retry the run.
        return Worker.Result.success();
    }

}
