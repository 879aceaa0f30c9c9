/*
 * Connects a WebView page to the system document pickers, both for opening files and for saving
 * exported bytes. choose() stores the page's callback and starts an open-document picker, and
 * export() stores the bytes and starts a create-document picker. Both finish only when the
 * activity passes its results to result(), which answers the callback or writes the bytes on a
 * single background thread. close() drops any pending work and stops later toasts.
 */
package cn.ixralio.stats;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MobileFiles {
  private static final int OPEN = 7101;
  private static final int SAVE = 7102;
  private final Activity activity;
  private final ExecutorService writer = Executors.newSingleThreadExecutor();
  private ValueCallback<Uri[]> chooser;
  private byte[] pendingExport;
  private boolean closed;

  MobileFiles(Activity activity) { this.activity = activity; }

  boolean choose(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams parameters) {
    // Answer an earlier, unanswered callback with null so that page input is not left waiting.
    if (chooser != null) chooser.onReceiveValue(null);
    chooser = callback;
    var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
            parameters.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
    try { activity.startActivityForResult(intent, OPEN); }
    catch (Exception failure) { chooser.onReceiveValue(null); chooser = null; message("无法打开文件选择器"); }
    // Returning true tells WebView the chooser is handled, even on failure, because the callback
    // was already answered.
    return true;
  }

  void export(String name, String mime, byte[] content) {
    if (closed) return;
    // Only one buffer can be pending, so a second export is refused until result() takes the
    // first.
    if (pendingExport != null) { message("请先完成当前文件保存"); return; }
    pendingExport = content;
    // Keep only a well-formed MIME type (parameters stripped) and a path-safe, length-limited title.
    var intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType((mime == null ? "" : mime.split(";", 2)[0].trim()).matches("[\\w.+-]+/[\\w.+-]+")
            ? mime.split(";", 2)[0].trim() : "application/octet-stream")
        .putExtra(Intent.EXTRA_TITLE, name.replaceAll("[\\\\/\\p{Cntrl}]", "_")
            .substring(0, Math.min(name.length(), 180)));
    try { activity.startActivityForResult(intent, SAVE); }
    catch (Exception failure) { pendingExport = null; message("无法打开文件保存器"); }
  }

  boolean result(int requestCode, int resultCode, Intent data) {
    if (requestCode == OPEN) {
      // Clearing the field before answering means each callback is invoked once.
      var callback = chooser; chooser = null;
      if (callback != null) {
        Uri[] values = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
          // ClipData carries a multiple selection, so three picked files give a three-element
          // array.
          if (data.getClipData() != null) {
            values = new Uri[data.getClipData().getItemCount()];
            for (int index = 0; index < values.length; index++) values[index] = data.getClipData().getItemAt(index).getUri();
          } else if (data.getData() != null) values = new Uri[]{data.getData()};
        }
        callback.onReceiveValue(values);
      }
      return true;
    }
    // Other request codes return false so the caller can route them elsewhere.
    if (requestCode != SAVE) return false;
    var content = pendingExport;
    pendingExport = null;
    // A cancelled picker drops the bytes without any message.
    if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null && content != null) {
      var target = data.getData();
      writer.execute(() -> {
        // Mode "wt" truncates, so shorter content fully replaces an existing document.
        try (OutputStream output = activity.getContentResolver().openOutputStream(target, "wt")) {
          if (output == null) throw new IOException("无法写入文件");
          output.write(content);
          output.flush();
          activity.runOnUiThread(() -> message("文件已保存"));
        } catch (Exception failure) { activity.runOnUiThread(() -> message("文件保存失败，请重新导出")); }
      });
    }
    return true;
  }

  private void message(String text) { if (!closed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

  void close() {
    closed = true;
    if (chooser != null) chooser.onReceiveValue(null);
    chooser = null;
    pendingExport = null;
    writer.shutdown();
  }
}
