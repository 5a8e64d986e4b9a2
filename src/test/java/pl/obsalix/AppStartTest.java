/*
 * Checks what a fresh start shows: with no stored account, following the launcher activity's chain
 * of screens ends on the account editor, titled for adding an account. A second test pins one
 * library call's default result.
 */
package pl.obsalix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(Screens.Runner.class)
public class AppStartTest {
	@Before
	public void reset() throws Exception {
		Screens.reset();
	}

	@Test
	public void startWithNoAccountOpensTheAddAccountEditor() {
		// follow starts each activity the previous one asked for, so the assertions see the last
		// screen and not the launcher itself.
		Activity shown = Screens.follow(Robolectric.buildActivity(PocztaObsalix.class).setup().get());
		assertEquals(AccountEditor.class, shown.getClass());
		assertEquals(shown.getString(R.string.strTitleAddAccount), ((TextView) shown.findViewById(R.id.lblTitle)).getText().toString());
	}

	@Test
	public void gmsFlagsWithNoValueSourceGiveTheirDefault() {
		assertEquals(Integer.valueOf(5), com.google.android.gms.b.ab.a("k", 5).b());
	}
}
