/*
 * Tells the page how much of the WebView is left uncovered, its full height and whether a keyboard
 * is showing, recomputing on every layout pass and insets change. A new state is sent only when
 * the triple differs from the last one sent, through an optional global page function.
 */
package cn.ixralio.stats;

import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

final class EntryKeyboardViewport {
  static void attach(WebView webView) {
    // The one-element array lets the lambda keep the last sent state; it starts empty so the first
    // measurement is always sent.
    final String[] previousReport = new String[]{""};
    final Runnable report = () -> {
      // Detached or unmeasured views are skipped because their screen position means nothing yet.
      if (!webView.isAttachedToWindow() || webView.getHeight() == 0) return;
      Rect visible = new Rect(); webView.getWindowVisibleDisplayFrame(visible);
      int[] location = new int[2]; webView.getLocationOnScreen(location);
      int bottom = visible.bottom; boolean imeVisible = false;
      if (Build.VERSION.SDK_INT >= 30) {
        WindowInsets windowInsets = webView.getRootWindowInsets();
        if (windowInsets != null) {
          imeVisible = windowInsets.isVisible(WindowInsets.Type.ime());
          if (imeVisible) {
            // On API 30+ the window bottom minus the IME inset can be tighter than the visible
            // frame, so the smaller bottom wins.
            int windowBottom = webView.getContext().getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds().bottom;
            int inset = windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
            bottom = Math.min(bottom, windowBottom - inset);
          }
        }
      }
      // Clamped to 0..view height: top at 100 and bottom at 1500 with height 1600 gives 1400.
      int height = Math.max(0, Math.min(webView.getHeight(), bottom - location[1]));
      // 输入法可见，或 WebView 被遮挡超过 100dp 时，视为键盘已弹出
      boolean keyboard = imeVisible || webView.getHeight() - height > 100 * webView.getResources().getDisplayMetrics().density;
      String state = height + ":" + webView.getHeight() + ":" + keyboard;
      if (state.equals(previousReport[0])) return;
      previousReport[0] = state;
      webView.evaluateJavascript("window.__setEntryNativeViewport&&window.__setEntryNativeViewport(" + height + "," + webView.getHeight() + "," + keyboard + ")", null);
    };
    webView.getViewTreeObserver().addOnGlobalLayoutListener(() -> report.run());
    // Posting defers measuring until the new insets reach layout; the insets are returned
    // unchanged so normal dispatch continues.
    webView.setOnApplyWindowInsetsListener((view, insets) -> { webView.post(report); return insets; });
  }
}
