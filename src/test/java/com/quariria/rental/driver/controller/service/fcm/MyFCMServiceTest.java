/*
 * Feeds MyFCMService pushes built as RemoteMessage data maps and checks which ones post a
 * notification, what it shows, where a tap leads, and that a new token is stored. push URL-encodes
 * each non-null field and leaves null ones out, so the missing-key path can be tested. shows
 * clears all notifications and then counts them, so a count of exactly one means this push alone
 * posted. The service is created once per test after readyPhone. The chat test steers the
 * service's filter through RentalPreference's last-page URL and time.
 */
package com.quariria.rental.driver.controller.service.fcm;

import static com.quariria.rental.driver.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.quariria.rental.driver.R;
import com.quariria.rental.driver.RentalPreference;
import com.quariria.rental.driver.controller.activity.MainActivity;
import com.quariria.rental.driver.controller.activity.WebViewActivity;
import com.quariria.rental.driver.module.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pushes played by the push service, shown by MyNotification, tapped. */
@RunWith(RobolectricTestRunner.class)
public class MyFCMServiceTest {
    private MyFCMService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        readyPhone();
        service = Robolectric.buildService(MyFCMService.class).create().get();
        notificationManager = app().getSystemService(NotificationManager.class);
    }

    private static RemoteMessage push(String title, String msg, String link) {
        Map<String, String> data = new HashMap<>();
        // URLEncoder turns a space into + and other bytes into %XX; the shown title coming out
        // equal to the input proves the service decodes it.
        if (title != null) data.put("title", URLEncoder.encode(title, StandardCharsets.UTF_8));
        if (msg != null) data.put("msg", URLEncoder.encode(msg, StandardCharsets.UTF_8));
        if (link != null) data.put("link", URLEncoder.encode(link, StandardCharsets.UTF_8));
        return new RemoteMessage(data);
    }

    /** Whether the push showed a notification (all are posted under one id). */
    private boolean shows(RemoteMessage message) {
        notificationManager.cancelAll();
        service.onMessageReceived(message);
        // Only a count of exactly 1 passes; the cancelAll before it keeps earlier pushes from
        // counting.
        return shadowOf(notificationManager).getAllNotifications().size() == 1;
    }

    @Test
    public void pushIsShownAndItsTapOpensThePageAtItsLink() throws Exception {
        String link = "https://app-host.example/rent/3?day=1";
        assertTrue(shows(push("배차 알림", "새 배차가 있습니다", link)));
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // Title and text come out decoded from the push data.
        assertEquals("배차 알림", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새 배차가 있습니다", notification.extras.getString(Notification.EXTRA_TEXT));
        String channel = app().getString(R.string.default_noti_channel_id);
        assertEquals(channel, notification.getChannelId());
        // The notification uses the default channel id, and that channel has been created.
        assertNotNull(notificationManager.getNotificationChannel(channel));

        // The tap's PendingIntent opens MainActivity, which after its checks passes the push link
        // to WebViewActivity unchanged.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idleUntil(main::isFinishing);
        Intent page = shadowOf(app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(link, page.getStringExtra(WebViewActivity.URL_KEY));

        // A null or empty title posts nothing.
        assertFalse(shows(push(null, "no title", link)));
        assertFalse(shows(push("", "empty title", link)));

        // A new token replaces the stored one.
        service.onNewToken("token-2");
        assertEquals("token-2", RentalPreference.getInstance(app()).getFcmToken());
    }

    @Test
    public void chatPushIsDroppedWithin15MinutesOfOpeningItsPage() {
        String chat = "https://app-host.example/chat/42";
        RentalPreference pref = RentalPreference.getInstance(app());
        // The last page was the same chat, with an extra query, opened 14 minutes ago: inside the
        // 15-minute window, so the push is dropped even though the query differs.
        pref.setLastConnectedURL(chat + "?from=list")
                .setLastConnectedMillis(System.currentTimeMillis() - Utils.getMillis(0, 14, 0));
        assertFalse(shows(push("새 메시지", "안녕하세요", chat)));
        // another chat, or a push that is not a chat, is shown
        assertTrue(shows(push("새 메시지", "안녕하세요", "https://app-host.example/chat/43")));
        assertTrue(shows(push("배차 알림", "새 배차", chat.replace("chat", "rent"))));

        // At 16 minutes the window has passed and the same chat push is shown again.
        pref.setLastConnectedMillis(System.currentTimeMillis() - Utils.getMillis(0, 16, 0));
        assertTrue(shows(push("새 메시지", "안녕하세요", chat)));
    }
}
