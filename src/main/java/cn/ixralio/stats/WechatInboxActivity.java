/*
 * Shows the pending messages from WechatInbox as a scrolling list, newest first, rebuilding the
 * whole screen on create, on resume and after each removal. Each entry shows sender, capture time
 * and text, with one button that opens DesktopActivity's entry page prefilled with the text and
 * one that removes the entry after confirmation. Rendering requires an active OfflineLicense;
 * without it the screen opens MainActivity and closes itself.
 */
package cn.ixralio.stats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WechatInboxActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the inbox whenever the screen returns to the foreground, so messages captured
        // meanwhile appear; on first launch this runs right after onCreate's render.
        render();
    }

    private void render() {
        // Checked on every render, so a license that lapses while the app is in the background
        // closes this screen on return.
        if (!OfflineLicense.get(this).status().active) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels; at density 2.0 this gives 32px, used for outer padding and item
        // spacing.
        int space = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(space, space, space, space);
        scroll.addView(root);
        // Replacing the content view discards the previous tree, so repeated render calls do not
        // stack duplicate lists.
        setContentView(scroll);
        TextView title = new TextView(this);
        title.setText("微信消息 · 待审核\n通知可能不完整，请核对原消息后提交。最多保留最近200条。");
        title.setTextSize(18);
        root.addView(title);
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(view -> finish());
        root.addView(back);
        JSONArray rows = WechatInbox.read(this);
        if (rows.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText("暂无待审核消息");
            root.addView(empty);
        }
        // WechatInbox.add appends, so iterating from the last index shows the newest message
        // first.
        for (int index = rows.length() - 1; index >= 0; index--) {
            JSONObject row = rows.optJSONObject(index);
            String id = row.optString("id");
            // The text (edited text if any) is captured by the button lambdas at render time, not
            // re-read when tapped.
            String text = row.optString("text");
            TextView item = new TextView(this);
            item.setText(row.optString("sender") + " · "
                    + DateFormat.format("MM-dd HH:mm", row.optLong("time"))
                    + "\n" + text);
            item.setTextSize(16);
            item.setPadding(0, space, 0, space);
            item.setTextIsSelectable(true);
            root.addView(item);
            Button move = new Button(this);
            move.setText("转入手动录单核对");
            move.setOnClickListener(view -> new AlertDialog.Builder(this)
                    .setMessage("将此消息放入手动录单输入框，替换当前未提交的输入内容？不会自动提交订单。原消息继续保留在待审核列表。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("转入", (dialog, value) -> {
                        // With CLEAR_TOP and SINGLE_TOP an existing DesktopActivity in the task is
                        // brought forward and receives these extras through onNewIntent instead of
                        // a second copy being started; the inbox row itself is left in place.
                        startActivity(new Intent(this, DesktopActivity.class)
                                .putExtra("page", "entry")
                                .putExtra("text", text)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();
                    }).show());
            root.addView(move);
            Button drop = new Button(this);
            drop.setText("移除此条");
            drop.setOnClickListener(view -> new AlertDialog.Builder(this)
                    .setMessage("从待审核列表移除此消息？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("移除", (dialog, value) -> {
                        // Removal also records the key and original text as dismissed, then the
                        // screen is rebuilt from storage.
                        WechatInbox.remove(this, id);
                        render();
                    }).show());
            root.addView(drop);
        }
    }
}
