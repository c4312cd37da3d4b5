/*
 * Starts the app as a user would and captures its first screen, printing the texts that
 * visibleTexts finds and then drawing the decor view into a bitmap that is saved as a PNG.
 */
package com.belritia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (see README): launches it from the manifest's launcher intent,
 * lets the splash finish, prints the main screen's visible texts and writes target/start.png.
 * Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity activity = TestSupport.launch().get();
		View root = activity.getWindow().getDecorView();
		for (String text : TestSupport.visibleTexts(root)) {
			System.out.println(text);
		}
		// The bitmap takes the laid-out decor view's size; NATIVE graphics mode is what lets draw
		// produce real pixels under Robolectric.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must exist or the
		// stream constructor throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
