/*
 * Application class that installs MultiDex, starts billing, preloads TenorLoader results, fetches
 * an update URL in the background and posts a notification when the process leaves the foreground.
 * onCreate preloads an empty query and five fixed terms, each into its own new Root. When the
 * process stops and BillingManager holds a temp file, showNotification builds an intent to that
 * file's pack, adds a big picture through loadBitmap, and gets its channel from createChannel on
 * API 26 and up. getRootFor hands out one shared Root per query for the life of the process.
 */
package fenlario.com.stickers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import tenor.TenorLoader;
import tenor.data.Root;
import util.HttpDownloader;

public class App extends MultiDexApplication {

    /**
     * Entries are only ever added, so each distinct query keeps its Root for as long as the
     * process lives.
     */
    private Map<String,Root> rootCache = new HashMap<>();
    /**
     * Stays null until the background fetch in onCreate succeeds; getUpdateUrl returns null before
     * that or after a failed fetch.
     */
    private String updateUrl;

    /**
     * Close errors are printed and swallowed, so a finally block never replaces the method's
     * result with an exception.
     */
    private void closeQuietly(InputStream stream)
    {
        if(stream!=null)
        {
            try {
                stream.close();
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            MultiDex.install(getBaseContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public String createChannel(NotificationManager notificationManager){
        // The id is fixed, and creating a channel whose id already exists does not add a second
        // one, so calling this before every notification is harmless.
        String channelId = "wwer";
        String channelName = getApplicationContext().getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        // No delay, then 500 ms of vibration.
        notificationChannel.setVibrationPattern(new long[]{0l,500l});
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);

        return channelId ;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }



    /**
     * Callers passing the same query share one Root. The first lookup stores an empty one.
     */
    public Root getRootFor(String query)
    {
        // A get followed by a put, so getRootFor("cat") called twice returns the same object, the
        // first call having stored an empty Root.
        Root root = rootCache.get(query);
        if(root==null)
        {
            root = new Root();
            rootCache.put(query, root);
        }
        return root;
    }

    public Bitmap loadBitmap(File f)
    {
        if(f==null) {
            closeQuietly(null);
            return null;
        }
        Bitmap bmp = null;

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(f);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeStream returns null for data it cannot decode, and errors opening the file are
            // swallowed, so both cases end in a null result.
            bmp = BitmapFactory.decodeStream(stream,null,options);
        }catch (Exception e)
        {
            // unreadable image: no bitmap is returned
        }
        finally {
            closeQuietly(stream);
        }
        if(bmp!=null) {
            // Marks the bitmap as possibly transparent so transparent pixels from the ARGB_8888
            // decode keep their alpha when drawn.
            bmp.setHasAlpha(true);
        }

        return bmp;
    }

    public void showNotification(File f)
    {
        try {
            PendingIntent contentIntent;
            Intent intent;

            if(f!=null) {
                intent = new Intent(getApplicationContext(), ViewPackActivity.class);
                // The pack id is the name of the file's parent directory; a file at
                // <dir>/abc/tray.png gives "abc".
                intent.putExtra("id",f.getParentFile().getName());
            }
            else
            {
                intent = new Intent(getApplicationContext(), MainActivity.class);
            }

            // MainActivity is put under the target in the back stack, so Back from the opened
            // screen returns to it.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);

            // From API 31 a PendingIntent must state its mutability; with request code 0 and
            // FLAG_UPDATE_CURRENT, an existing matching PendingIntent has its extras replaced.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {

                contentIntent = stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }
            else {

                contentIntent = stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Uri url = Settings.System.DEFAULT_NOTIFICATION_URI;

            NotificationManager notificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Below API 26 the id stays empty; the builder does not use channels on those
            // versions.
            String channelId="";
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                channelId =     createChannel(notificationManager);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),channelId);
            // No delay, then 800 ms of vibration.
            long[] vibrate = new long[2];
            vibrate[0] = 0;
            vibrate[1] = 800L;
            builder.setOngoing(true).setSmallIcon(R.drawable.whatsapp_green_drawable).setChannelId(channelId)
                    .setAutoCancel(false).setOngoing(false).setSound(url).setVibrate(vibrate).setContentTitle(getApplicationContext().getString(R.string.main_name))
                    .setPriority(NotificationCompat.PRIORITY_MAX).setContentIntent(contentIntent).setCategory("msg")
                    .addAction(R.drawable.whatsapp_green,getString(R.string.add_to_whatsapp),contentIntent);
            if(f!=null) {
                Bitmap bmp= loadBitmap(f);
                if(bmp!=null) {
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp).bigLargeIcon(bmp).setBigContentTitle(getString(R.string.add_to_whatsapp)));
                }
            }

            Notification notification = builder.build();


            // The id falls in 3029..4028, so each notification usually gets its own slot, though
            // two draws can match and the later one then replaces the earlier.
            notificationManager.notify(new Random().nextInt(1000)+3029, notification);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        BillingManager.getInstance();

        // First a null query, then five fixed terms; each load gets a fresh Root rather than one
        // from getRootFor.
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root(),null,null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root(),"cat",null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root(),"dog",null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root(),"love",null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root(),"lol",null);
        TenorLoader.getInstance(getApplicationContext()).loadAsynch(new Root(),"yes",null);

        // A process-wide observer, so onStop fires when the app as a whole leaves the foreground,
        // not when a single activity stops.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onCreate(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onCreate(owner);
            }

            @Override
            public void onDestroy(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onDestroy(owner);
            }

            @Override
            public void onPause(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onPause(owner);
                System.out.print("pause");
            }

            @Override
            public void onResume(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onResume(owner);
            }

            @Override
            public void onStart(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
            }

            @Override
            public void onStop(LifecycleOwner owner) {

                DefaultLifecycleObserver.super.onStop(owner);
                // The temp file is cleared after it is shown, so each pending file produces one
                // notification and the next trip to the background does not repeat it.
                if(BillingManager.getInstance().getTempFile()!=null) {
                    showNotification(BillingManager.getInstance().getTempFile());
                    BillingManager.getInstance().setTempFile(null);
                }

            }
        });

        BillingManager.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                // The fetch is skipped once a URL is known and runs through runAsync rather than
                // inline in onCreate; on failure the field stays null.
                if(updateUrl==null)
                {
                    try {
                        updateUrl = HttpDownloader.fetchText("https://203.0.113.10/update");
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });


    }


}
