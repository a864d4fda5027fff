/*
 * Each pass builds the activity named by the previous screen's started intent with that intent,
 * idles the looper and draws the decor view into a bitmap. The walk begins at WelcomeActivity and
 * stops after eight screens or when a screen starts nothing. Native graphics and the fixed
 * w360dp-h640dp-mdpi qualifiers make each saved picture real pixels of a known size.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbemex.home.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start (README): plays the host's part under Robolectric. Starts the stand-in server, launches
 * the app's launcher, follows each screen it opens, prints the screen's activity and visible texts,
 * and saves its picture under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		StubServer.start();
		new File("target/screens").mkdirs();
		Intent next = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WelcomeActivity.class);
		// n counts screens from 1 and numbers the files. The cap of 8 keeps two screens that open
		// each other from looping forever.
		for (int n = 1; next != null && n <= 8; n++) {
			Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			// Twenty rounds of 100 ms looper time and 50 ms real sleep give requests about one
			// real second to answer. Their callbacks then run as the looper idles.
			for (int i = 0; i < 20; i++) { // let the screen's requests come back
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			View decor = activity.getWindow().getDecorView();
			System.out.println("== screen " + n + ": " + activity.getClass().getName());
			print(decor);
			// Math.max(1, ...) keeps createBitmap from receiving a zero width or height for a
			// decor that was never laid out.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			// %02d pads the counter, so screen 3 of WelcomeActivity is saved as
			// 03-WelcomeActivity.png and the files sort in visit order.
			String file = String.format("target/screens/%02d-%s.png", n, activity.getClass().getSimpleName());
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   picture: " + file);
			// A null here means the screen started nothing, which ends the loop.
			next = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void print(View view) {
		// A hidden view is skipped with its whole subtree, so only visible texts are printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
