import static org.junit.Assert.*;

import org.junit.Test;

/** The app hidden and shown again goes on where it was. */
public class HideShowTest
{
	@Test
	public void theMenuGoesOnAfterHidingAndShowing() throws Exception
	{
		GameScreen screen = Phone.toMainMenu( false );
		Phone.press( Phone.DOWN );
		int row = Phone.row();
		screen.hideNotify();
		Thread.sleep( 300 );
		screen.showNotify();
		Thread.sleep( 300 );
		assertEquals( 2, screen.gameMode );
		assertEquals( row, Phone.row() );
		Phone.press( Phone.DOWN );
		assertTrue( Phone.row() != row );
	}
}
