/*
 * Boots the activity under Robolectric against a local HTTP backend and reports what it shows. The
 * server's port is read from the app's backend_url string, so the app's requests reach it. After
 * setup, queued main-looper work is drained, and only then are the tab labels, the page's last
 * loaded URL and a PNG of the window read.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravano.vvportal.webapp.activity.webAppMianActivity;
import com.tongjidx.aJs7UK4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start: Robolectric, the host here, creates webAppMianActivity as Android would, with the
 * backend stand-in on this machine; prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.backend_url)).getPort());
        webAppMianActivity activity = Robolectric.buildActivity(webAppMianActivity.class).setup().get();
        // Runs tasks posted to the main looper during setup, so that work queued by the activity
        // has happened before the views are read below.
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[]{R.id.btn_one, R.id.btn_two, R.id.btn_three, R.id.btn_four, R.id.btn_five}) {
            TextView tab = activity.findViewById(id);
            System.out.println("tab " + tab.getText() + (tab.isSelected() ? " [selected]" : ""));
        }
        // The cast requires the fragment in fragment_vp to have a WebView as its root view.
        WebView page = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_vp).getView();
        System.out.println("page loaded: " + shadowOf(page).getLastLoadedUrl());
        View window = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this depends on the decor view having
        // been laid out by setup.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The relative path resolves against the working directory, and the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
