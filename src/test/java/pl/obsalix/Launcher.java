package pl.obsalix;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (run with mvn test -Dtest=Launcher): the stub server, then the launcher
 * activity, following the screens it opens; prints the screen shown and saves its picture in target/.
 */
@RunWith(Screens.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		// Starts the server before the activity, so the pages the launcher loads get an answer.
		Screens.server();
		Activity shown = Screens.follow(Robolectric.buildActivity(PocztaObsalix.class).setup().get());
		TextView title = shown.findViewById(R.id.lblTitle);
		File picture = new File("target/screen.png");
		Screens.savePicture(shown, picture);
		System.out.println("Shown: " + shown.getClass().getSimpleName() + ", title: "
				+ (title != null ? title.getText() : shown.getTitle()));
		System.out.println("Picture: " + picture.getAbsolutePath());
	}
}
