package cn.ixralio.stats;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.util.Base64;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DesktopActivity extends Activity {
    /**
     * Three worker threads run Host.remote requests off both the UI thread and the JavaScript
     * bridge thread; onDestroy shuts the pool down.
     */
    private final ExecutorService remoteWorker = Executors.newFixedThreadPool(3);
    private WebView web;
    private DesktopStore store;
    private MobileFiles files;
    private OfflineLicense license;
    /**
     * Set when the user has just enabled the wechat mode and the notification-listener step is
     * still owed. It is saved in the instance state so it survives recreation during the trip to
     * the overlay settings screen.
     */
    private boolean notificationPermissionPending;
    /**
     * Volatile because remote tasks read it on pool threads while onDestroy writes it on the UI
     * thread. Once it is true, no result is posted to the destroyed WebView.
     */
    private volatile boolean closed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        notificationPermissionPending = state != null
                && state.getBoolean("notificationPermissionPending", false);
        license = OfflineLicense.get(this);
        try {
            // requireActive throws when the license is not active. Finishing here leaves web,
            // store and files null, which is why onActivityResult, onResume and onDestroy
            // null-check them.
            license.requireActive();
        } catch (Exception error) {
            finish();
            return;
        }
        store = new DesktopStore(this);
        web = new WebView(this);
        EntryKeyboardViewport.attach(web);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // File and content URLs are refused, so every page resource must come through
        // shouldInterceptRequest below.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setDisplayZoomControls(false);
        files = new MobileFiles(this);
        // Registered before the first load so that window.DesktopHost already exists when
        // index.html runs its first script.
        web.addJavascriptInterface(new Host(), "DesktopHost");
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // MobileFiles owns the chooser callback; its result comes back through
                // onActivityResult, where files gets first claim on it.
                return files.choose(callback, params);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so a link to any other host does nothing at
            // all and is not handed to another app.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The WebView is confined to the packaged desktop shell.
            return !"desktop.local".equals(request.getUrl().getHost());
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    Uri uri = request.getUrl();
                    // Every request that is not https on desktop.local gets the empty 404, so the
                    // page can load no outside scripts, styles or images.
                    if (!"desktop.local".equals(uri.getHost()) || !"https".equals(uri.getScheme())) return denied();
                    String path = uri.getPath();
                    // Paths containing ".." or a backslash are refused before they reach the asset
                    // manager, so a request can't climb out of the desktop folder.
                    if (path == null || path.contains("..") || path.contains("\\")) return denied();
                    // The type comes from the extension alone: /app.mjs maps to
                    // application/javascript, and an unlisted one such as .jpg falls through to
                    // application/octet-stream. UTF-8 is declared for every type, binary ones
                    // included.
                    String type = path.endsWith(".js") || path.endsWith(".mjs") ? "application/javascript"
                        : path.endsWith(".css") ? "text/css"
                        : path.endsWith(".json") ? "application/json"
                        : path.endsWith(".html") ? "text/html"
                        : path.endsWith(".png") ? "image/png"
                        : path.endsWith(".svg") ? "image/svg+xml"
                        : path.endsWith(".woff2") ? "font/woff2"
                        : path.endsWith(".txt") ? "text/plain"
                        : "application/octet-stream";
                    return new WebResourceResponse(type, "UTF-8", getAssets().open("desktop" + path));
                } catch (Exception ignored) {
                    return denied();
                }
            }
            private WebResourceResponse denied() {
                // A 404 with an empty header map and an empty body, used for every refused or
                // failed request.
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Unavailable", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        });
        setContentView(web);
        // Pads the WebView by the system bars and display cutout so the page is not drawn under
        // them. API 30 and later use the typed Insets API; older levels use the system-window
        // getters. The insets are returned unconsumed.
        web.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets cutout = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                view.setPadding(cutout.left, cutout.top, cutout.right, cutout.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // Asks for an inset dispatch now, so the padding is in place for the first layout instead
        // of waiting for a later inset change.
        web.requestApplyInsets();
        web.loadUrl("https://desktop.local/index.html");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // files is null when onCreate finished early. Otherwise MobileFiles sees each result
        // first, and super only gets the ones it declines.
        if (files == null || !files.result(request, result, data)) super.onActivityResult(request, result, data);
    }

    @Override protected void onDestroy() {
        // closed is set before shutdownNow so that a task finishing during shutdown finds it true
        // when its UI-thread post runs.
        closed = true;
        remoteWorker.shutdownNow();
        if (files != null) files.close();
        if (web != null) {
            // The bridge is removed before destroy so the page can no longer reach the activity
            // through it.
            web.removeJavascriptInterface("DesktopHost");
            web.destroy();
        }
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("notificationPermissionPending", notificationPermissionPending);
        super.onSaveInstanceState(state);
    }

    /**
     * Maps true to the "wechat" mode and false to "manual".
     */
    private void configureFloating(boolean wechat, boolean enabled) {
        configureFloating(wechat ? "wechat" : "manual", enabled);
    }

    private void configureFloating(String requestedMode, boolean enabled) {
        try {
            // Only enabling needs an active license; disabling always goes through, so a lapsed
            // license can still turn the button off.
            if (enabled) license.requireActive();
            SharedPreferences preferences = FloatingEntryService.prefs(this);
            // When FloatingMode.select reports false, the call returns before any service, flag or
            // settings screen changes.
            if (!FloatingMode.select(preferences, requestedMode, enabled)) {
                return;
            }
            // Set only if enabling left the current mode as wechat. Disabling, or choosing another
            // mode, clears any earlier pending step.
            notificationPermissionPending = enabled
                && FloatingMode.current(preferences).equals("wechat");
            if (!enabled) {
                stopService(new Intent(this, FloatingEntryService.class));
                return;
            }
            // Without overlay permission, the per-app overlay settings page opens instead. When
            // the user returns with permission granted, onResume starts the service and runs the
            // notification step.
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            } else {
                startFloating();
                requestNotificationPermissionIfNeeded();
            }
        } catch (Exception error) {
            // Any failure, a license exception included, is shown as a long toast with its
            // message.
            Toast.makeText(this, "悬浮按钮开启失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void requestNotificationPermissionIfNeeded() {
        // Waits until overlay permission exists. The flag is then cleared before anything else, so
        // a declined settings visit is not prompted again on every resume.
        if (!notificationPermissionPending || !Settings.canDrawOverlays(this)) return;
        notificationPermissionPending = false;
        // The setting holds colon-separated flattened component names, for example "a/.X:b/.Y".
        // Each one is unflattened and compared with WechatNotificationService; a malformed entry
        // unflattens to null and never matches.
        String enabled = Settings.Secure.getString(getContentResolver(),
            "enabled_notification_listeners");
        ComponentName self = new ComponentName(this, WechatNotificationService.class);
        boolean granted = false;
        if (enabled != null) {
            for (String item : enabled.split(":")) {
                if (self.equals(ComponentName.unflattenFromString(item))) granted = true;
            }
        }
        if (!granted) {
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        } else {
            // When access is already granted, the system is asked to rebind the listener instead
            // of opening settings.
            NotificationListenerService.requestRebind(self);
        }
    }

    private void startFloating() {
        // The platform requires FloatingEntryService to call startForeground within its time limit
        // after this start.
        startForegroundService(new Intent(this, FloatingEntryService.class));
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) {
            // The page gets an "app-resumed" event 400 ms after each resume, dispatched on window.
            web.postDelayed(() -> web.evaluateJavascript(
                "window.dispatchEvent(new Event(\"app-resumed\"))", null), 400);
        }
        // Restarts the floating service on every resume while the license is active, the enabled
        // preference is set and overlay permission exists. This is how the flow from
        // configureFloating completes after the overlay settings screen.
        if (license != null && license.status().active
            && FloatingEntryService.prefs(this).getBoolean("enabled", false)
            && Settings.canDrawOverlays(this)) {
            try {
                startFloating();
                requestNotificationPermissionIfNeeded();
            } catch (RuntimeException error) {
                Toast.makeText(this, "无法开启悬浮按钮，请重新开启开关", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that Host.initial later reports this intent's page and text instead of the
        // launch intent's.
        setIntent(intent);
        // Without an active license, route back through the main screen instead of the entry page.
        if (license == null || !license.status().active) {
            startActivity(new Intent(this, MainActivity.class).putExtra("page", "entry"));
            finish();
            return;
        }
        // JSONObject.quote turns the text into a JavaScript string literal. The optional call does
        // nothing if the page has not defined __openMobileEntry.
        if (web != null && "entry".equals(intent.getStringExtra("page"))) {
            web.evaluateJavascript("window.__openMobileEntry?.(" + JSONObject.quote(
                intent.getStringExtra("text")) + ")", null);
        }
    }

    /**
     * Bridge methods run on the WebView's bridge thread, so anything that touches views or starts
     * activities is posted with runOnUiThread. Methods that return a String report failure in that
     * value instead of throwing into JavaScript.
     */
    public final class Host {
        /**
         * Replies with {"ok":true,"data":...} or {"ok":false,"error":message}, and falls back to a
         * fixed literal if even the error object can't be built.
         */
        @JavascriptInterface public String request(String route, String method, String body) {
            try {
                license.requireActive();
                JSONObject value = store.request(route, method, body);
                return new JSONObject().put("ok", true).put("data", value).toString();
            } catch (Exception error) {
                try { return new JSONObject().put("ok", false).put("error", error.getMessage()).toString(); }
                catch (Exception ignored) { return "{\"ok\":false}"; }
            }
        }
        @JavascriptInterface public String initial() {
            // JSONObject.put with a null value removes the key, so an absent extra is simply
            // missing from the result.
            try { return new JSONObject().put("page", getIntent().getStringExtra("page")).put("text", getIntent().getStringExtra("text")).toString(); }
            catch (Exception ignored) { return "{}"; }
        }
        @JavascriptInterface public String floatingStatus() {
            SharedPreferences preferences = FloatingEntryService.prefs(DesktopActivity.this);
            // Reports true only when the mode is manual, so the wechat and clipboard modes read as
            // off on this toggle; the result looks like {"enabled":true}.
            return "{\"enabled\":" + (preferences.getBoolean("enabled", false)
                && FloatingMode.current(preferences).equals("manual")) + "}";
        }
        @JavascriptInterface public void setFloating(boolean enabled) { runOnUiThread(() -> configureFloating(false, enabled)); }
        @JavascriptInterface public boolean clipboardFloatingEnabled() {
            // Same check as floatingStatus, but for the clipboard mode.
            return FloatingEntryService.prefs(DesktopActivity.this).getBoolean("enabled", false)
                && FloatingMode.current(FloatingEntryService.prefs(DesktopActivity.this))
                    .equals("clipboard");
        }
        @JavascriptInterface public void setClipboardFloating(boolean enabled) {
            runOnUiThread(() -> configureFloating("clipboard", enabled));
        }
        /**
         * An empty string means success; any other value is the error text to show.
         */
        @JavascriptInterface public String clearFloatingInbox() {
            try {
                license.requireActive();
                WechatInbox.clear(DesktopActivity.this);
                return "";
            } catch (Exception error) {
                return "清空失败：" + error.getMessage();
            }
        }
        @JavascriptInterface public void openWechatInbox() {
            runOnUiThread(() ->
                startActivity(new Intent(DesktopActivity.this, WechatInboxActivity.class)));
        }
        @JavascriptInterface public boolean wechatEnabled() {
            // Reads the separate "wechat" preference, not the current floating mode.
            return FloatingEntryService.prefs(DesktopActivity.this).getBoolean("wechat", false);
        }
        @JavascriptInterface public void setWechat(boolean enabled) { runOnUiThread(() -> configureFloating(true, enabled)); }
        @JavascriptInterface public String wechatScope() {
            // Defaults to mode "all" with an empty group list when nothing has been saved.
            try { return new JSONObject()
                .put("mode", FloatingEntryService.prefs(DesktopActivity.this).getString("scope", "all"))
                .put("groups", FloatingEntryService.prefs(DesktopActivity.this).getString("scopeGroups", ""))
                .toString(); }
            catch (Exception e) { return "{}"; }
        }
        @JavascriptInterface public String setWechatScope(String mode, String groups) {
            // Checked in order: mode must be one of three names, groups must be present and at
            // most 15000 chars, and a non-blank group list is required only for the "groups" mode.
            if (!mode.equals("all") && !mode.equals("friends") && !mode.equals("groups")) return "请选择收单范围";
            if (groups == null || groups.length() > 15000) return "群名过长";
            if (mode.equals("groups") && groups.trim().isEmpty()) return "请填写微信群名称";
            // commit writes synchronously and its boolean picks the reply. Each save also resets
            // wechatSince to the current time.
            return FloatingEntryService.prefs(DesktopActivity.this).edit()
                .putString("scope", mode).putString("scopeGroups", groups)
                .putLong("wechatSince", System.currentTimeMillis())
                .commit() ? "" : "保存失败，请重试";
        }
        @JavascriptInterface public void openRenewal() { runOnUiThread(() -> startActivity(new Intent(
        DesktopActivity.this, MainActivity.class).putExtra("renewal", true))); }
        @JavascriptInterface public String licenseStatus() {
            try {
                // The message field comes from OfflineLicense.reasonText applied to the status
                // reason.
                OfflineLicense.Status status = license.status();
                return new JSONObject().put("active", status.active)
                    .put("versionName", "2.18")
                    .put("showContact", true)
                    .put("plan", status.plan).put("expiresAtMillis", status.expiresAtMillis)
                    .put("message", OfflineLicense.reasonText(status.reason)).toString();
            } catch (Exception ignored) {
                return "{\"active\":false,\"message\":\"授权状态读取失败\"}";
            }
        }

        @JavascriptInterface public String copyFile(String name, String mime, String base64) {
            try {
                license.requireActive();
                ClipboardFileProvider.copy(DesktopActivity.this, name, mime, base64);
                return "";
            } catch (Exception error) {
                // An exception with no message is replaced by a fixed fallback text.
                return error.getMessage() == null ? "复制文件失败" : error.getMessage();
            }
        }

        @JavascriptInterface public String readClipboard() {
            try {
                license.requireActive();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                // Only the first clip item is read, coerced to text; an empty or missing clip
                // yields "".
                CharSequence value = clip != null && clip.getItemCount() > 0
                    ? clip.getItemAt(0).coerceToText(DesktopActivity.this) : "";
                return new JSONObject().put("ok", true)
                    .put("text", value == null ? "" : value.toString()).toString();
            } catch (Exception error) {
                try { return new JSONObject().put("ok", false)
                    .put("error", error.getMessage() == null
                        ? "读取剪贴板失败" : error.getMessage())
                    .toString(); }
                catch (Exception ignored) { return "{\"ok\":false}"; }
            }
        }

        @JavascriptInterface public String writeClipboard(String value) {
            try {
                license.requireActive();
                // The cap is 1024*1024 = 1,048,576 chars, and a null value is refused the same
                // way.
                if (value == null || value.length() > 1024 * 1024)
                    throw new IllegalArgumentException("复制内容过长");
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("智慧订单", value));
                return "";
            } catch (Exception error) {
                return error.getMessage() == null ? "复制失败" : error.getMessage();
            }
        }

        @JavascriptInterface public String exportFile(String title, String mime, String base64) {
            try {
                license.requireActive();
                // The text cap bounds the decode first. Base64 turns 3 bytes into 4 chars, so the
                // 32 MiB limit (33,554,432 bytes) needs about 44,739,244 chars, under the
                // 46,137,344-char cap; the decoded check below enforces the exact limit.
                if (base64 == null || base64.length() > 44 * 1024 * 1024)
                    throw new IllegalArgumentException("导出文件超过32MB限制");
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                if (bytes.length > 32 * 1024 * 1024)
                    throw new IllegalArgumentException("导出文件过大");
                // The export runs on the UI thread with the decoded bytes captured. A null title
                // becomes a default name.
                runOnUiThread(() -> files.export(title == null ? "智慧订单导出" : title, mime, bytes));
                return "";
            } catch (Exception error) {
                return error.getMessage() == null ? "导出失败" : error.getMessage();
            }
        }

        @JavascriptInterface public void remote(String requestId, String payload) {
            // A closed activity, or a null or oversized argument, is dropped with no reply to the
            // page.
            if (closed || requestId == null || requestId.length() > 80
                || payload == null || payload.length() > 2048) return;
            remoteWorker.execute(() -> {
                    String result;
                    try {
                        license.requireActive();
                        result = new JSONObject().put("ok", true)
                            .put("data", new RemoteLottery().request(payload)).toString();
                    } catch (Exception error) {
                        result = "{\"ok\":false}";
                        try {
                            result = new JSONObject().put("ok", false)
                                .put("error", error.getMessage()).toString();
                        } catch (Exception ignored) {}
                    }
                    // json is inserted as a raw JavaScript object literal, while requestId is quoted
                    // as a string.
                    final String json = result;
                    runOnUiThread(() -> {
                        // closed is checked again on the UI thread because the activity may have
                        // been destroyed while the task ran.
                        if (!closed) web.evaluateJavascript("window.__resolveDesktopRemote("
                            + JSONObject.quote(requestId) + "," + json + ")", null);
                    });
            });
        }

        @JavascriptInterface public void hideKeyboard() {
            runOnUiThread(() -> {
                // Focus is cleared first so the focused input does not keep the keyboard up.
                web.clearFocus();
                getSystemService(InputMethodManager.class)
                    .hideSoftInputFromWindow(web.getWindowToken(), 0);
            });
        }
        /**
         * finish is posted to the UI thread, which then runs onDestroy and its cleanup.
         */
        @JavascriptInterface public void close() { runOnUiThread(DesktopActivity.this::finish); }
    }
}
