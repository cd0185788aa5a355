/*
 * Creates the app's two notification channels and builds its notifications. send creates the
 * high-importance default channel, then posts an alert on it. The two other builders return
 * silent, ongoing notifications on the low-importance silent channel for the caller to post.
 * createForegroundNotification creates the silent channel itself, but
 * createLocationListeningNotification does not. On Android O and later the silent channel must
 * therefore already exist before that notification is shown.
 */
package com.quariria.rental.driver.view;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quariria.rental.driver.R;
import com.quariria.rental.driver.controller.activity.MainActivity;

public class MyNotification {
  // 여러 종류의 알림을 관리하기 위한 구분자
  public static final int NOTI_REQUEST_SIMPLE = 1821;
  public static final int NOTI_REQUEST_REPEAT = 1912;
  public static final int NOTI_REQUEST_FOREGROUND_SERVICE = 1916;

  /**
   * Channel names are what the user sees in system settings; the channel ids come from string
   * resources.
   */
  public static final String NOTI_CHANNEL_NAME = "콜버스 알림";
  public static final String NOTI_CHANNEL_NAME_SILENT = "콜버스 알림2";

  /**
   * 알림 생성
   *
   * @param context Context
   * @param title   Notification Title
   * @param message Notification Message
   * @param intent  Notification Intent
   */
  public static void send(Context context, String title, String message, Intent intent) {
    createNotificationChannel(context);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // This id must match the one registered in createNotificationChannel, because on Android O and
    // later a notification on an unknown channel is not shown.
    String id = context.getString(R.string.default_noti_channel_id);

    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, id)
        .setContentTitle(title) //set title
        .setContentText(message) //set contents
        .setAutoCancel(true)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // set alarm sound
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setSmallIcon(R.drawable.ic_noti_small)
        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.quariria_yellow));

    // 알림을 눌렀을 때 띄울 Intent 설정
    if (intent != null) {
      // Android 12 (S) and later require every PendingIntent to declare its mutability.
      // FLAG_UPDATE_CURRENT keeps any existing PendingIntent but replaces its extras with this
      // intent's.
      int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
          : PendingIntent.FLAG_UPDATE_CURRENT;

      // Request code 11 is fixed, so every call reuses the same PendingIntent and the newest
      // intent's extras win.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 11, intent, flag);
      notificationBuilder.setContentIntent(pendingIntent);
    }

    //Build notification and issues it
    notificationManager.notify(NOTI_REQUEST_SIMPLE, notificationBuilder.build());
  }

  public static Notification createLocationListeningNotification(Context context) {
    // FLAG_CANCEL_CURRENT cancels any existing PendingIntent for the same request code and intent
    // before a new one is made, so any earlier copy stops working.
    int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        : PendingIntent.FLAG_CANCEL_CURRENT;
    // Request code 12 and the MainActivity intent are shared with createForegroundNotification, so
    // building either notification cancels the other's PendingIntent.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 12, new Intent(context, MainActivity.class), flag);
    String id = context.getString(R.string.silent_noti_channel_id);

    return new NotificationCompat.Builder(context, id)
        .setContentTitle("콜버스 셔틀") //set title
        .setAutoCancel(true)
        .setSound(null)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setSmallIcon(R.drawable.ic_noti_small)
        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.quariria_yellow))
        // Set Force show
        .setOngoing(true)
        // Set the Pending Intent
        .setContentIntent(pendingIntent)
        .build();
  }
  public static Notification createForegroundNotification(Context context) {
    // Creates the silent channel before building the notification that uses it.
    createNotificationChannel_Silent(context);
    int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        : PendingIntent.FLAG_CANCEL_CURRENT;
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 12, new Intent(context, MainActivity.class), flag);
    String id = context.getString(R.string.silent_noti_channel_id);

    return new NotificationCompat.Builder(context, id)
        .setContentTitle("오늘도 안전운행하시고 행복한 하루 보내세요.") //set title
        .setAutoCancel(true)
        .setSound(null)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setSmallIcon(R.drawable.ic_noti_small)
        .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.quariria_yellow))
        // Set Force show
        .setOngoing(true)
        // Set the Pending Intent
        .setContentIntent(pendingIntent)
        .build();
  }

  public static void createNotificationChannel(Context context) {
    // Channels exist only from Android O; below that, the builder's own sound, defaults and
    // priority apply instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      String id = context.getString(R.string.default_noti_channel_id);

      // Creating a channel whose id already exists does not reset its importance or the user's
      // settings, so repeated calls from send are harmless.
      NotificationChannel notificationChannel = new NotificationChannel(id, NOTI_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
      notificationChannel.enableLights(true);
      notificationChannel.enableVibration(true);
      notificationChannel.setDescription("콜버스 알림입니다.");

      // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content hidden.
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  public static void createNotificationChannel_Silent(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      String id = context.getString(R.string.silent_noti_channel_id);

      // IMPORTANCE_LOW shows the notification without sound or a heads-up popup.
      NotificationChannel notificationChannel = new NotificationChannel(id, NOTI_CHANNEL_NAME_SILENT, NotificationManager.IMPORTANCE_LOW);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      // On O and later, the channel's null sound silences these notifications; the builder's
      // setSound(null) applies only below O.
      notificationChannel.setSound(null, null);
      notificationChannel.setDescription("콜버스 알림입니다.");

      // VISIBILITY_SECRET keeps these notifications off a secure lock screen entirely.
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

}
