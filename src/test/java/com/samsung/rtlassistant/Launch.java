/*
 * Runs the app's start-up the way a launcher would and then follows every activity that each
 * screen starts. Each started intent is built and fully set up in turn, so the last one built
 * stands for the top screen. The printed output is the text, hint and enabled state of every text
 * view in that screen, in depth-first order.
 */
package com.samsung.rtlassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: does Android's part, opening the launcher activity that the manifest names,
 * and prints the screen that comes up on top.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is the one the manifest's launcher entry resolves to.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = start(intent);
        // Drains the queue of started activities, so a screen that opens another (such as one
        // asking for a PIN) leaves the last one built as top.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            top = start(next);
        }
        System.out.println("On top: " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The class is loaded from the component name, so the intent must be explicit; the cast is
        // unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // Buttons, edit texts and check boxes extend TextView, so they print here with their text,
        // hint and a disabled mark.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() != null ? " hint \"" + text.getHint() + "\"" : "")
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            // Recurses depth-first; views that are neither text views nor groups print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
