/*
 * Checks under Robolectric that, with no activation code stored, the desktop screen, the inbox
 * screen, the floating-entry service and the WeChat notification listener each do nothing. Each
 * test builds its component through Robolectric's lifecycle helpers and asserts only an outcome
 * seen from outside: a finishing activity, a hand-over to MainActivity, a service that stops
 * itself, or an inbox left empty. The two service tests first switch on the shared preferences
 * reached through FloatingEntryService.prefs.
 */
package cn.ixralio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** No activation code exists, so each job must stop at the licence check. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void desktopFinishesAtOnce() {
        assertTrue(Robolectric.buildActivity(DesktopActivity.class).setup().get().isFinishing());
    }

    @Test
    public void inboxScreenHandsOverToTheLauncher() {
        WechatInboxActivity activity = Robolectric.buildActivity(WechatInboxActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // Closing is not enough here: the next started intent must name MainActivity, compared by
        // class name.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void floatingServiceStopsItself() {
        // commit writes synchronously, so the value is stored before the service is built on the
        // next line.
        FloatingEntryService.prefs(context).edit().putBoolean("enabled", true).commit();
        // Grants the draw-over-apps permission in Robolectric's shadow settings before the service
        // starts.
        ShadowSettings.setCanDrawOverlays(true);
        // startCommand(0, 1) passes flags 0 and start id 1 after onCreate.
        FloatingEntryService service = Robolectric.buildService(FloatingEntryService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wechatCaptureAddsNothing() throws Exception {
        FloatingEntryService.prefs(context).edit().putBoolean("enabled", true).putString("mode", "wechat").commit();
        WechatNotificationService service = Robolectric.buildService(WechatNotificationService.class).create().get();
        // Robolectric does not bind the listener, so the connection callback is called by hand
        // before posting.
        service.onListenerConnected();
        Notification notification = new Notification.Builder(context, "chat").setContentTitle("张三").setContentText("鼠各10").build();
        // The notification comes from the com.tencent.mm package, with a post time one second
        // ahead of now.
        service.onNotificationPosted(new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 1, null, 1, 1,
                notification, Process.myUserHandle(), null, System.currentTimeMillis() + 1000));
        // Work may be queued on the private intakeWorker executor; shutting it down and awaiting
        // termination lets queued tasks finish, so an empty inbox below is not a timing accident.
        Field field = WechatNotificationService.class.getDeclaredField("intakeWorker");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(service);
        worker.shutdown();
        assertTrue(worker.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(0, WechatInbox.read(context).length());
    }
}
