/*
 * Runs the app as one long Robolectric test. It takes the log level from app.logLevel (default 5)
 * and starts the server. AppHost then runs app.seconds (default 60) of app time. Finally the main
 * window is drawn into a bitmap and written as PNG, and the finally block stops the server even if
 * the run throws.
 */
package eu.dordevex.topmetsat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in server, then the app as the manifest declares it, run for
 * -Dapp.seconds of app time; writes target/launcher/main.png and prints the app's log. Left out of
 * the normal test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

	@Test
	public void run() throws Exception {
		MainActivity.logLevel = Integer.getInteger("app.logLevel", 5);
		AppHost.server();
		try (AppHost host = new AppHost()) {
			// At 10 ms of real sleep per 100 ms of app time, the default 60 s takes at least 6 s
			// of real time.
			host.run(Long.getLong("app.seconds", 60) * 1000);
			View decor = host.activity.getWindow().getDecorView();
			// Native graphics mode and the fixed qualifiers give the decor view a real size to
			// draw into.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File out = new File("target/launcher/main.png");
			out.getParentFile().mkdirs();
			try (FileOutputStream stream = new FileOutputStream(out)) {
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println("screen written to " + out);
		} finally {
			AppHost.server.stop();
		}
	}
}
