/*
 * Launches the app's launcher activity under Robolectric, grants the permissions it asked for,
 * drains the main looper, and prints the title, whether the map shows and the labels of the
 * visible buttons.
 */
package com.lanvalin.friendfollow;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app in its Android host, Robolectric, as the launcher starts it, with the
 * permission prompt answered "allow". Not part of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Finds the activity the launcher would open, using the manifest. If this package declares
        // none, this is null and the next line throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> main = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume and makes the activity visible, so its permission
        // request has been made and its layout is attached.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // The permissions are granted in the shadow application before the callback, so any
        // permission check the activity makes while handling the result agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
        // One PERMISSION_GRANTED per requested permission keeps the arrays the same length; two
        // requested permissions give two granted entries.
        int[] allow = new int[prompt.requestedPermissions.length];
        Arrays.fill(allow, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, allow);
        // Runs the work posted to the main thread, such as Games.post callbacks, so the views are
        // read after it.
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<String> shown = new ArrayList<>();
        // The sign-in button's parent is taken as the row of buttons. It must be a LinearLayout
        // and each visible child a Button, or the casts throw.
        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.btn_sign_in).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(((Button) buttons.getChildAt(i)).getText().toString());
            }
        }
        System.out.println(activity.getTitle() + " started: " + main.getSimpleName()
                + ", permissions asked: " + Arrays.toString(prompt.requestedPermissions)
                + ", map shown: " + activity.findViewById(R.id.map).isShown() + ", buttons shown: " + shown);
    }
}
