/*
 * The app's start, for a machine with no Android device: Robolectric stands in for the device.
 * It serves the sample pictures of stubs/server/pictures under today's and the days before's
 * dates from the content server of stubs/server, registers the media store stand-in, launches the
 * app the way the manifest names it, taps Today, writes the screen to target/screen.png and
 * prints the texts it shows.
 * Run: mvn -q test -Dtest=StartApp
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.priralin.dailyconfesson.R;
import com.priralin.dailyconfesson.util.Constants;

import device.MediaStoreStandIn;
import server.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        File pictures = Files.createTempDirectory("pictures").toFile();
        File[] samples = new File("stubs/server/pictures").listFiles();
        Arrays.sort(samples);
        for (int i = 0; i < samples.length; i++) {
            Files.copy(samples[i].toPath(), new File(pictures, LocalDate.now().minusDays(i) + "_morning.png").toPath());
        }
        ContentServer server = ContentServer.start(pictures, new URL(Constants.HOST_URL).getPort());
        try {
            MediaStoreStandIn.register();
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            activity.findViewById(R.id.todayBtn).performClick();
            ImageView picture = activity.findViewById(R.id.blessing_image);
            // Under Robolectric the main looper runs only when idled, unlike a device's, which
            // runs by itself. So this loop idles it and sleeps 50 ms per round, for at most 200
            // rounds (about 10 seconds), until the server's picture reaches the ImageView.
            for (int i = 0; i < 200 && picture.getDrawable() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath() + "; its texts:");
            printTexts(screen);
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
