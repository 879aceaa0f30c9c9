package cn.ixralio.stats;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the launcher as Android would and prints what its screen shows; not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        System.out.print(screen(activity.getWindow().getDecorView()));
    }

    /** Every text on the screen, a line each; an empty field shows its hint, if any, in brackets. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) out.append(text.getText()).append('\n');
            else if (text.getHint() != null) out.append('[').append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(screen(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
