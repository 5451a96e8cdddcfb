/*
 * Runs the app at a 360 by 640 dp xhdpi screen with Robolectric's native graphics, so the window
 * draws real pixels. It resolves the launcher activity from the package manager rather than naming
 * MainActivity, pumps the main looper for about two seconds so background loading can land, then
 * reads the journal and draws the decor view into a bitmap. Unlike the other tests it has no
 * AppTestBase setup, and it closes and clears the static MainActivity.dbh itself at the end.
 */
package com.valrovel.mymoney;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric: the launcher activity of the manifest, with its main
 * looper running. Prints the rows the journal shows and writes target/screen.png.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws when the manifest declares no launcher activity
        // for this package.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // the journal loads on a background thread and posts back to the main looper
        for (int i = 0; i < 100; i++) {
            // 100 rounds of a 20 ms sleep and an idle give the background load about two seconds
            // of real time, and each idle runs whatever it has posted meanwhile.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Started " + cls.getName());
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        System.out.println("Journal rows: " + rv.getAdapter().getItemCount());
        // Only attached children are printed, the rows laid out on the configured screen, while
        // the count above covers every adapter row.
        for (int i = 0; i < rv.getChildCount(); i++)
            System.out.println("  " + texts(rv.getChildAt(i)));

        View root = activity.getWindow().getDecorView();
        // After setup the decor view has its laid-out size, 720 by 1280 pixels for 360 by 640 dp
        // at xhdpi, so the bitmap matches the screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: target/screen.png");
        activity.finish();
        // Closing and nulling the static helper keeps the database from staying open after the
        // activity is gone.
        MainActivity.dbh.close();
        MainActivity.dbh = null;
    }

    /**
     * Collects the text of each visible TextView under v, depth first, each followed by a space;
     * hidden TextViews and other leaf views add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView)
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
