/*
 * Runs one Robolectric test as a program: main hands Launch to JUnitCore, prints the trace of any
 * failure and exits with 0 on success or 1 otherwise. Launch prepares what the app meets on a
 * device: a DriveServer loaded from a JSON file, a Google account with a Drive token, and a
 * billing service bound for the Play package. It then launches MainActivity, draws its window into
 * a bitmap and saves that bitmap as a PNG.
 */
package it.galremex.empty;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import drivestub.DriveServer;

/**
 * Starts the app under Robolectric, the host, as Android's launcher does, with the stand-ins of
 * stubs/ running, and writes the first screen to target/start-screen.png.
 * Run with: mvn -q test-compile exec:java
 */
public class StartApp {

    public static void main(String[] args) {
        // Set before JUnitCore creates the Robolectric runner, so the setting applies to this run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The host's looper thread never ends by itself: leave with the launch's outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Launch {
        @Test
        public void start() throws Exception {
            // The host's part: the Drive and Play billing stand-ins, and a Google account on the device
            DriveServer drive = AppTestSupport.startDrive();
            // The JSON file is read relative to the working directory, and the output path below
            // is resolved the same way.
            try (FileInputStream files = new FileInputStream("stubs/drive-files.json")) {
                drive.load(files);
            }
            AppTestSupport.addAccount(true);
            // Any bindService with this action and package now connects to the given
            // BillingStandIn instance.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(BillingStandIn.BIND_ACTION).setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", BillingStandIn.class.getName()), new BillingStandIn());

            MainActivity activity = AppTestSupport.launch();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
                // PNG is lossless, so the quality argument 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + activity.getClass().getName() + "; first screen: target/start-screen.png; Drive stand-in at " + drive.getRootUrl());
            drive.stop();
        }
    }
}
