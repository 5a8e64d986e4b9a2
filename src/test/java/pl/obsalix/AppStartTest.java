package pl.obsalix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Before
	public void reset() throws Exception {
		Screens.reset();
	}

	@Test
	public void startWithNoAccountOpensTheAddAccountEditor() {
		Activity shown = Screens.follow(Robolectric.buildActivity(PocztaObsalix.class).setup().get());
		assertEquals(AccountEditor.class, shown.getClass());
		assertEquals(shown.getString(R.string.strTitleAddAccount), ((TextView) shown.findViewById(R.id.lblTitle)).getText().toString());
	}
}
