package unnamed;

import org.junit.After;
import org.junit.Before;

/** Starts the MIDlet headless before each test and closes it after. */
public abstract class PhoneTest {
	protected Phone phone;

	@Before
	public void startPhone() throws Exception {
		phone = Phone.start();
	}

	@After
	public void quitPhone() throws Exception {
		phone.quit();
	}
}
