/*
 * Builds the floating order-entry window as a second overlay: a draggable title bar with a
 * collapse button above a WebView. The WebView loads pages from the virtual host desktop.local,
 * and those requests are answered from the app's bundled "desktop" assets. Page scripts reach
 * native code through the DesktopHost bridge, which handles the clipboard, the inbox and store
 * requests, and most of its methods first call license.requireActive. Hiding makes the window
 * invisible and untouchable instead of removing it, so the page keeps its state between opens, and
 * only destroy detaches it. The mounted flag means the view is in the WindowManager, attached
 * means it is shown, and loaded means the page has been requested once.
 */
package cn.ixralio.stats;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.json.JSONObject;

final class FloatingEntryWindow {
    private final Context context; private final WindowManager manager; private final Runnable onClose;
    private final LinearLayout root; private final WebView web; private final DesktopStore store;
    private final OfflineLicense license; private WindowManager.LayoutParams params; private boolean mounted;
    /**
     * attached is volatile because bridge methods such as captureClipboard read it from the
     * WebView's JavaScript thread, not the UI thread.
     */
    private boolean loaded; private volatile boolean attached;
    FloatingEntryWindow(Context context, Runnable onClose) {
        this.context = context; this.onClose = onClose;
        manager = context.getSystemService(WindowManager.class);
        license = OfflineLicense.get(context); store = new DesktopStore(context);
        root = new LinearLayout(context);
        // Being focusable in touch mode lets root.requestFocus in show take focus.
        root.setOrientation(LinearLayout.VERTICAL); root.setFocusableInTouchMode(true);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout top = new LinearLayout(context); top.setBackgroundColor(0xFF2869BA);
        TextView title = new TextView(context); title.setText("智慧订单 · 拖动标题移动"); title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_VERTICAL); title.setPadding(16, 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button close = new Button(context); close.setText("收起"); top.addView(close);
        close.setOnClickListener(v -> hide());
        web = new WebView(context);
        EntryKeyboardViewport.attach(web);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebSettings settings = web.getSettings();
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        // With file and content URLs disabled, pages come only through the request interception
        // below.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        web.addJavascriptInterface(new Host(), "DesktopHost");
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Shows a reload prompt if the manual entry page has not rendered after 15 seconds
            public void onPageFinished(WebView view, String url) {
                // Only the manual page gets this load watchdog.
                if (!url.contains("mode=manual")) return;
                // After 15 seconds, if no element with data-role=content-left exists, the script
                // overlays a fixed message box with a button that reloads the page.
                view.evaluateJavascript("setTimeout(function(){if(document.querySelector('[data-role=content-left]'))return;var box=document.createElement('div');box.style.cssText='position:fixed;inset:48px 12px auto;z-index:999999;padding:20px;background:white;color:#333;border:1px solid #ccc;border-radius:12px';box.textContent='录单页面未加载完成，请点击重试。';var button=document.createElement('button');button.textContent='重新加载';button.style.cssText='display:block;padding:12px;margin-top:12px';button.onclick=function(){location.reload()};box.append(button);document.body.append(box);},15000)", null);
            }
            // Returning true blocks navigation to any host other than desktop.local, so links stay
            // inside the bundled pages.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !"desktop.local".equals(request.getUrl().getHost()); }
            // Serves the bundled desktop assets for the virtual desktop.local host
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                try {
                    String path = request.getUrl().getPath();
                    // Other hosts, a null path, or a path containing ".." or a backslash jump to
                    // the catch and get an empty response, so the page can load only bundled
                    // files.
                    if (!"desktop.local".equals(request.getUrl().getHost()) || path == null || path.contains("..") || path.contains("\\")) throw new IOException();
                    // The MIME type is chosen by extension; for example, /app.mjs is served as
                    // application/javascript, and unknown endings as application/octet-stream.
                    String type = path.endsWith(".js") || path.endsWith(".mjs") ? "application/javascript"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".json") ? "application/json"
                            : path.endsWith(".html") ? "text/html"
                            : path.endsWith(".svg") ? "image/svg+xml"
                            : path.endsWith(".png") ? "image/png" : "application/octet-stream";
                    // The URL path starts with "/", so /index.html maps to the asset
                    // desktop/index.html; a missing asset throws and falls into the empty
                    // response.
                    return new WebResourceResponse(type, "UTF-8", context.getAssets().open("desktop" + path));
                } catch (Exception ignored) { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Dragging the title has no touch slop and moves the whole window straight away.
        title.setOnTouchListener(new View.OnTouchListener() {
            float x, y; int sx, sy;
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) { x = e.getRawX(); y = e.getRawY(); sx = params.x; sy = params.y; return true; }
                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    // x is capped at the screen width minus the window width, and y at the screen
                    // height minus 90dp, so the title bar stays reachable.
                    params.x = Math.max(0, Math.min(sx + (int) (e.getRawX() - x), context.getResources().getDisplayMetrics().widthPixels - params.width));
                    params.y = Math.max(0, Math.min(sy + (int) (e.getRawY() - y), context.getResources().getDisplayMetrics().heightPixels - dp(90)));
                    manager.updateViewLayout(root, params);
                } return true;
            }
        });
    }

    /**
     * Converts dp to pixels; for example, 44dp at density 2.75 gives 121 px.
     */
    private int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    void show() {
        license.requireActive(); if (attached) return;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The width is the smaller of the screen width minus 12dp and 560dp, and the height is 92%
        // of the screen; for 1080 px at density 3, the width is min(1044, 1680) = 1044.
        params = new WindowManager.LayoutParams(Math.min(metrics.widthPixels - dp(12), dp(560)),
                (int) (metrics.heightPixels * .92), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // The window is centred horizontally, so for the example above x = (1080 − 1044) / 2 = 18,
        // and it sits 4% down the screen.
        params.gravity = Gravity.TOP | Gravity.LEFT; params.x = (metrics.widthPixels - params.width) / 2;
        params.y = (int) (metrics.heightPixels * .04);
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // The first show adds the view. Later shows apply fresh params, which drop the untouchable
        // and unfocusable flags set by hide, and resume the WebView.
        if (!mounted) { manager.addView(root, params); mounted = true; }
        else {
            manager.updateViewLayout(root, params);
            root.setVisibility(View.VISIBLE); web.onResume(); web.requestLayout(); web.invalidate();
        }
        attached = true; root.requestFocus();
        // The page loads only once; later opens just send it a floating-window-opened event.
        if (!loaded) {
            loaded = true;
            String mode = FloatingMode.current(FloatingEntryService.prefs(context));
            // The manual mode loads index.html and other modes load floating-auto.html, each with
            // floating=1 and the mode in the query.
            web.loadUrl("https://desktop.local/" + (mode.equals("manual") ? "index.html" : "floating-auto.html")
                    + "?floating=1&mode=" + mode);
        }
        else web.evaluateJavascript("window.dispatchEvent(new Event(\"floating-window-opened\"))", null);
    }
    boolean isShowing() { return attached; }
    // Keeps the window attached but invisible and untouchable so the page state survives
    void hide() {
        if (!attached) return;
        InputMethodManager imm = context.getSystemService(InputMethodManager.class);
        // The soft keyboard is dismissed before the window hides, so it doesn't stay open over
        // other apps.
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
        root.setVisibility(View.INVISIBLE);
        // These flags stop the invisible window from catching touches or taking focus while it
        // stays mounted.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        manager.updateViewLayout(root, params);
        // The onClose callback shows the bubble again.
        attached = false; onClose.run();
    }

    /**
     * hide runs first so onClose fires, then the view is removed and the bridge and WebView are
     * released; the object can't be shown again afterwards.
     */
    void destroy() { hide(); if (mounted) { manager.removeView(root); mounted = false; } web.removeJavascriptInterface("DesktopHost"); web.destroy(); }

    /**
     * Bridge methods run on the WebView's JavaScript thread, so any view work is posted back to
     * the UI thread through web.post.
     */
    public final class Host {
        @JavascriptInterface public String initial() { return "{\"page\":\"entry\"}"; }
        @JavascriptInterface public void close() { web.post(FloatingEntryWindow.this::hide); }
        @JavascriptInterface public void hideKeyboard() {
            web.post(() -> {
                web.clearFocus();
                context.getSystemService(InputMethodManager.class)
                        .hideSoftInputFromWindow(web.getWindowToken(), 0);
            });
        }
        /**
         * Returns the inbox contents as a JSON string.
         */
        @JavascriptInterface public String inbox() { license.requireActive(); return WechatInbox.read(context).toString(); }
        @JavascriptInterface public boolean editInbox(String id, String text) {
            license.requireActive(); return WechatInbox.edit(context, id, text);
        }
        @JavascriptInterface public void removeInbox(String id) { license.requireActive(); WechatInbox.remove(context, id); }
        @JavascriptInterface public String captureClipboard() {
            try {
                // Capturing works only while the window is shown and the stored mode is clipboard;
                // every failure becomes {"ok":false,"error":message}.
                license.requireActive(); if (!attached || !"clipboard".equals(FloatingMode.current(FloatingEntryService.prefs(context)))) throw new IllegalStateException("请打开复制收单窗口");
                ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
                ClipData clip = clipboard.getPrimaryClip();
                if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) throw new IllegalStateException("未读到复制文字，请复制订单后重试");
                String text = clip.getItemAt(0).getText().toString();
                // Only non-blank text of at most 20000 characters is accepted.
                if (text.trim().isEmpty() || text.length() > 20000) throw new IllegalStateException("复制内容为空或超过20000字");
                // The id is built from the clip's timestamp, so capturing the same clip twice
                // gives the same id; "added" carries whatever WechatInbox.add returns.
                boolean added = WechatInbox.add(context, "clipboard:" + clip.getDescription().getTimestamp(), "复制收单", text);
                return new JSONObject().put("ok", true).put("added", added).toString();
            } catch (Exception error) { return error(error); }
        }
        @JavascriptInterface public String readClipboard() {
            try {
                license.requireActive(); ClipData clip = context.getSystemService(ClipboardManager.class).getPrimaryClip();
                // A null clip gives an empty string; otherwise the first item is coerced to text.
                return new JSONObject().put("ok", true).put("text", clip == null ? "" : clip.getItemAt(0).coerceToText(context)).toString();
            } catch (Exception error) { return error(error); }
        }
        @JavascriptInterface public String copyFile(String name, String mime, String base64) {
            // An empty string means success; otherwise the error message is returned, with a fixed
            // fallback when the message is null.
            try { license.requireActive(); ClipboardFileProvider.copy(context, name, mime, base64); return ""; }
            catch (Exception error) { return error.getMessage() == null ? "复制图片失败" : error.getMessage(); }
        }
        @JavascriptInterface public String writeClipboard(String text) {
            try { license.requireActive(); context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("录单", text)); return ""; }
            catch (Exception error) { return error.getMessage(); }
        }
        @JavascriptInterface public String request(String route, String method, String body) {
            // The store's result is wrapped as {"ok":true,"data":...} for the page.
            try { license.requireActive(); return new JSONObject().put("ok", true).put("data", store.request(route, method, body)).toString(); }
            catch (Exception error) { return error(error); }
        }
        private String error(Exception error) {
            // If building the error JSON fails, a fixed {"ok":false} string is returned instead.
            try { return new JSONObject().put("ok", false).put("error", error.getMessage()).toString(); } catch (Exception ignored) { return "{\"ok\":false}"; }
        }
    }
}
