/*
 * Starts the app from its launcher intent and prints its view tree, and MainActivityTest reuses
 * the same launch() so that tests run the activity the manifest names.
 */
package velsabex.org.velsabex;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, from its launcher intent, and prints its screen: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void main() throws Exception {
        MainActivity activity = launch().get();
        print(activity.getWindow().getDecorView(), "");
    }

    /** The manifest's launcher activity, created and resumed by Robolectric. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("velsabex.org.velsabex");
        // The class named by the manifest's launcher entry; the cast is unchecked, so a different
        // launcher class would only fail where it is used as a MainActivity.
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) line += " " + view.getResources().getResourceEntryName(view.getId());
        if (view.getVisibility() != View.VISIBLE) line += " (hidden)";
        if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof WebView) line += " loads " + shadowOf((WebView) view).getLastLoadedUrl();
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
