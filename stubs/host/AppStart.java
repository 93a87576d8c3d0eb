/*
 * The start command's host part, a stand-in for an Android device: under Robolectric it starts the
 * admin server stand-in with stubs/adminserver/seed.json, creates the manifest's providers,
 * launches MainActivity from the launcher intent and then the screen that MainActivity starts, as
 * Android would. For each screen it prints the texts shown and writes a PNG under target/.
 * Run with `mvn test -Dtest=AppStart`.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import adminserver.AdminServer;
import ro.eltenor.adminsms.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AdminServer server = new AdminServer("1A2B3C4D", new String(Files.readAllBytes(Paths.get("../stubs/adminserver/seed.json")), StandardCharsets.UTF_8));
        System.out.println("Admin server stand-in at " + server.url() + " (secret 1A2B3C4D, asset 7)");
        Robolectric.setupContentProvider(InitializationProvider.class, "ro.eltenor.adminsms.androidx-startup");

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        show(main, "main");

        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        // Only the first screen MainActivity starts is built, as a separate activity with no link
        // back, so its result never reaches MainActivity and the rest of the chain never starts.
        // On Android, a screen started for a result returns that result to its caller when it
        // finishes.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        View first = screen.getWindow().getDecorView();
        String before = texts(first, new StringBuilder()).toString();
        for (int i = 0; i < 1000 && before.equals(texts(first, new StringBuilder()).toString()) && !screen.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(screen, next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        server.stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==\n" + texts(root, new StringBuilder()));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "start-" + name + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: target/" + file + ")");
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
