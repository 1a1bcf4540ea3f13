package com.alnelia.publi;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Android's part, played by Robolectric. Publi is built as a device builds it, runs until the
 * library from the stand-in server is on screen, and the screen is written to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Publi publi = Host.start();
		Host.waitFor(() -> Host.shelf(publi).getChildCount() > 2 && coversLoaded(publi));
		View screen = publi.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(Host.shelf(publi).getAdapter().getItemCount() > 2);
	}

	/** No shelf cell on screen still shows its cover's progress indicator. */
	private static boolean coversLoaded(Publi publi) {
		for (int i = 0; i < Host.shelf(publi).getChildCount(); i++) {
			View progress = Host.shelf(publi).getChildAt(i).findViewById(R.id.loading_progressbar);
			if (progress != null && progress.getVisibility() == View.VISIBLE) {
				return false;
			}
		}
		return true;
	}
}
