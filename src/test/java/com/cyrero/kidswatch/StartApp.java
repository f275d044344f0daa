package com.cyrero.kidswatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program, not a test (README: `mvn test -Dtest=StartApp`). Robolectric is the host;
 * HostedKidsWatchApp does the host's part (the backend stand-in and the domain setting). This
 * opens the launcher activity that the manifest names, follows each screen it hands on to, and
 * prints the texts the last screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        KidsWatchApp app = (KidsWatchApp) RuntimeEnvironment.getApplication();
        // the user allows what the screens ask for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        for (int hops = 0; intent != null && hops < 5; hops++) {
            android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
                break;
            }
            Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            Robo.waitFor(() -> true);
            intent = shadowOf(app).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(screen).getNextStartedActivity();
            }
        }
        System.out.println("== " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText && ((EditText) view).getText().length() == 0 && ((EditText) view).getHint() != null) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
