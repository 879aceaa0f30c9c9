/*
 * Runs a foreground service that keeps a round, draggable overlay bubble on screen, and the bubble
 * toggles a FloatingEntryWindow when tapped. onStartCommand stops the service unless the "enabled"
 * preference is set, overlay permission is granted and the license status is active. Otherwise it
 * posts an ongoing notification with a stop action, reads the mode through FloatingMode and
 * creates the bubble once. The bubble's position is kept in the shared "floating-entry"
 * preferences, and the check runnable repeats the permission and license test every 15 seconds.
 * When the mode changes, the old window is destroyed, so the next tap builds one that loads the
 * matching page.
 */
package cn.ixralio.stats;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public final class FloatingEntryService extends Service {
    private WindowManager.LayoutParams params;
    private WindowManager manager;
    private TextView bubble;
    private FloatingEntryWindow entryWindow;
    /**
     * Mode that the current window and bubble label were built for; each start compares it with
     * the stored mode to detect a switch.
     */
    private String activeMode = "manual";
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shared store for the keys enabled, wechat, mode, x and y; FloatingMode and
     * FloatingEntryWindow read the same file.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("floating-entry", MODE_PRIVATE);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action clears both enabled and wechat, so a later start without
        // re-enabling stops at the gate below.
        if (intent != null && "stop".equals(intent.getAction())) {
            prefs(this).edit().putBoolean("enabled", false).putBoolean("wechat", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Each start passes this gate again, so revoking overlay permission or losing the license
        // ends the service on its next start.
        if (!prefs(this).getBoolean("enabled", false) || !Settings.canDrawOverlays(this)
                || !OfflineLicense.get(this).status().active) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("floating-entry", "悬浮录单", NotificationManager.IMPORTANCE_LOW));
        // Fixed request code 1 with FLAG_UPDATE_CURRENT means repeated starts reuse one
        // PendingIntent instead of piling up new ones.
        PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, FloatingEntryService.class)
                .setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "floating-entry")
                .setSmallIcon(android.R.drawable.ic_menu_edit).setContentTitle("智慧订单 · 悬浮录单已开启")
                .setContentText("点击浮球，在小窗口录单或核对待审核订单").setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "关闭悬浮按钮", stop).build()).build();
        // The channel is created just above, so it exists before the foreground notification uses
        // it.
        startForeground(2001, notification);
        String mode = FloatingMode.current(prefs(this));
        // A mode change needs a fresh window that loads the matching page
        if (entryWindow != null && !activeMode.equals(mode)) {
            entryWindow.destroy();
            entryWindow = null;
        }
        activeMode = mode;
        // The bubble is built only once per service instance; if adding the overlay throws, the
        // service stops instead of crashing.
        if (bubble == null) try {
            show();
        } catch (RuntimeException error) {
            stopSelf();
        }
        if (bubble != null) {
            // Any mode other than manual or clipboard, such as wechat, gets the third label, and
            // every non-manual mode shares one description.
            bubble.setText(activeMode.equals("manual") ? "录单" : activeMode.equals("clipboard") ? "复制" : "收单");
            bubble.setContentDescription(activeMode.equals("manual") ? "打开手动录单悬浮窗口" : "打开待审核窗口");
        }
        // Removing first keeps repeated starts from stacking several 15-second check loops.
        handler.removeCallbacks(check);
        handler.post(check);
        return START_NOT_STICKY;
    }

    private void show() {
        manager = getSystemService(WindowManager.class);
        // The bubble is 58dp square; at density 3 that is 174 px.
        int size = Math.round(58 * getResources().getDisplayMetrics().density);
        params = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // With no saved position it starts at the right edge, for example x = 1080 − 174 = 906,
        // and y = 300.
        params.x = prefs(this).getInt("x", getResources().getDisplayMetrics().widthPixels - size);
        params.y = prefs(this).getInt("y", 300);
        // Clamping before the first add brings a position saved on a larger or rotated screen back
        // onto the display.
        clamp();
        bubble = new TextView(this);
        bubble.setText("收单");
        bubble.setTextSize(16);
        bubble.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        bubble.setElevation(getResources().getDisplayMetrics().density * 5);
        bubble.setTextColor(Color.WHITE);
        bubble.setGravity(Gravity.CENTER);
        bubble.setContentDescription("打开确认记账小窗口，按住可拖动");
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF1974E8);
        shape.setCornerRadius(size);
        shape.setStroke(Math.round(2 * getResources().getDisplayMetrics().density), 0xFFD4E7FF);
        bubble.setBackground(shape);
        // The window is created lazily on the first tap, and its onClose callback makes the bubble
        // visible again; later taps toggle it.
        bubble.setOnClickListener(view -> {
            try {
                if (entryWindow == null) entryWindow = new FloatingEntryWindow(this, () -> {
                    if (bubble != null) bubble.setVisibility(View.VISIBLE);
                });
                if (entryWindow.isShowing()) entryWindow.hide();
                // Re-adding the bubble keeps it above the opened window
                else { entryWindow.show(); manager.removeView(bubble); manager.addView(bubble, params); }
            } catch (Exception error) {
                Toast.makeText(this, "悬浮窗口无法打开：" + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        bubble.setOnTouchListener(new View.OnTouchListener() {
            float x, y; int sx, sy; boolean drag;
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    // The start point and the window origin are recorded, and returning true
                    // claims the rest of the gesture.
                    case MotionEvent.ACTION_DOWN: x = event.getRawX(); y = event.getRawY(); sx = params.x; sy = params.y; drag = false; return true;
                    case MotionEvent.ACTION_MOVE:
                        // Once movement passes the touch slop, the gesture becomes a drag and
                        // stays one until the finger lifts.
                        if (Math.hypot(event.getRawX() - x, event.getRawY() - y) > ViewConfiguration.get(FloatingEntryService.this).getScaledTouchSlop()) drag = true;
                        // The new position is the start origin plus the finger's delta, clamped so
                        // the bubble stays on screen.
                        if (drag) { params.x = sx + Math.round(event.getRawX() - x); params.y = sy + Math.round(event.getRawY() - y); clamp(); manager.updateViewLayout(bubble, params); }
                        return true;
                    // A gesture that never became a drag counts as a tap through performClick, and
                    // the position is saved on every lift.
                    case MotionEvent.ACTION_UP: if (!drag) v.performClick(); prefs(FloatingEntryService.this).edit().putInt("x", params.x).putInt("y", params.y).apply(); return true;
                    case MotionEvent.ACTION_CANCEL: return true;
                } return false;
            }
        });
        manager.addView(bubble, params);
    }

    /**
     * Keeps the bubble inside the display with an 80 px margin at the bottom; for a 2400 px height
     * and a 174 px bubble, y is capped at 2146.
     */
    private void clamp() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        params.x = Math.max(0, Math.min(params.x, metrics.widthPixels - params.width));
        params.y = Math.max(0, Math.min(params.y, metrics.heightPixels - params.height - 80));
    }

    private final Runnable check = new Runnable() {
        public void run() {
            // The check reschedules itself only while both conditions hold; otherwise the service
            // stops and onDestroy clears the handler.
            if (!Settings.canDrawOverlays(FloatingEntryService.this) || !OfflineLicense.get(FloatingEntryService.this).status().active) stopSelf();
            else handler.postDelayed(this, 15_000L);
        }
    };

    public IBinder onBind(Intent intent) { return null; }

    /**
     * A rotation changes the display size, so the saved position is clamped again to the new
     * bounds.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bubble != null) {
            clamp();
            manager.updateViewLayout(bubble, params);
        }
    }

    public void onDestroy() {
        // The window is torn down first, then pending checks are dropped, then the bubble is
        // removed, ignoring a view that is already detached.
        if (entryWindow != null) entryWindow.destroy();
        handler.removeCallbacksAndMessages(null);
        if (bubble != null) try { manager.removeView(bubble); } catch (RuntimeException ignored) {}
        super.onDestroy();
    }
}
