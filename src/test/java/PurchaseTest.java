/*
 * Opens the purchase dialog from main menu row 4. DOWN and UP move firstLine while the tariff list
 * is shown, and FIRE picks a tariff and then confirms. The dialog must close back to the main menu
 * with the demo still in force, since Messenger.sendMessage returns false.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

/** The purchase dialog: scroll, choose a tariff, confirm through the unpaid billing stand-in. */
public class PurchaseTest
{
	@Test
	public void confirmingSendsUnpaidAndClosesBackToTheMenu() throws Exception
	{
		final GameScreen screen = Phone.toMainMenu( false );
		Phone.choose( 4 );
		Phone.waitFor( "the dialog", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.errorLines != null;
			}
		}, 5000 );
		assertTrue( "the tariff list is shown first", screen.choiceMode );
		Thread.sleep( 1000 );
		Phone.press( Phone.DOWN );
		Thread.sleep( 600 );
		assertTrue( "down scrolls the text", screen.firstLine > 0 );
		Phone.press( Phone.UP );
		Thread.sleep( 600 );
		assertEquals( 0, screen.firstLine );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "the chosen tariff", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !screen.choiceMode;
			}
		}, 5000 );
		assertNotNull( screen.errorLines );
		Thread.sleep( 1000 );
		Phone.press( Phone.FIRE );
		Phone.waitFor( "the dialog to close", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.errorLines == null;
			}
		}, 5000 );
		Phone.waitForMode( 2, 5000 );
		// cheatUnlocked stays true, as in DemoModeTest's demo mode, because no payment was
		// reported.
		assertTrue( "still the demo", GameScreen.cheatUnlocked );
	}
}
