/*
 * Decides at launch between forwarding to DesktopActivity and showing a license screen built in
 * code. When OfflineLicense reports an active status and the intent has no renewal extra, the page
 * and text extras are passed on and this activity finishes. Otherwise it shows the status reason,
 * the selectable device code and an input for an activation code, whose result either shows an
 * error or leaves the screen.
 */
package cn.ixralio.stats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Launcher. With an active license it hands straight over to the desktop; otherwise, or when
 * opened for renewal, it shows the license state and takes an activation code.
 */
public final class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        OfflineLicense license = OfflineLicense.get(this);
        boolean renewal = getIntent().getBooleanExtra("renewal", false);
        OfflineLicense.Status status = license.status();
        if (status.active && !renewal) {
            openDesktop();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Sixteen density-independent pixels converted to physical pixels; at density 2.0 this is
        // 32.
        int space = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(space, space, space, space);
        scroll.addView(root);
        setContentView(scroll);
        TextView title = new TextView(this);
        title.setText("智慧订单 · 本机授权");
        title.setTextSize(20);
        root.addView(title);
        TextView reason = new TextView(this);
        // Plan and expiry are added only when the status is active, which at this point can happen
        // only when the screen was opened for renewal.
        reason.setText(OfflineLicense.reasonText(status.reason) + (status.active
                ? "\n授权方案：" + status.plan + "\n到期时间："
                        + DateFormat.format("yyyy-MM-dd HH:mm", status.expiresAtMillis)
                : ""));
        reason.setPadding(0, space, 0, space);
        root.addView(reason);
        // Selectable so the code can be copied and sent to the administrator.
        TextView device = new TextView(this);
        device.setText("本机设备码：" + license.deviceCode());
        device.setTextIsSelectable(true);
        root.addView(device);
        EditText code = new EditText(this);
        code.setHint("粘贴管理员提供的激活码");
        root.addView(code);
        Button activate = new Button(this);
        activate.setText("激活");
        root.addView(activate);
        TextView message = new TextView(this);
        root.addView(message);
        // Any RuntimeException from activate keeps the screen open; its message is shown, or a
        // fallback when the message is null.
        activate.setOnClickListener(view -> {
            try {
                license.activate(code.getText().toString());
            } catch (RuntimeException error) {
                message.setText(error.getMessage() == null ? "激活失败" : error.getMessage());
                return;
            }
            // A renewal was opened from the desktop, which is still underneath.
            if (renewal) finish();
            else openDesktop();
        });
    }

    private void openDesktop() {
        // The page and text extras of the launch intent are forwarded, as null when they were
        // absent.
        startActivity(new Intent(this, DesktopActivity.class)
                .putExtra("page", getIntent().getStringExtra("page"))
                .putExtra("text", getIntent().getStringExtra("text")));
        // Finishing removes the launcher from the back stack, so going back from the desktop does
        // not return here.
        finish();
    }
}
