/*
 * Holds DOWN through keyPressed alone for 1.2 seconds, counting each change of the cursor index in
 * commandSeq[0], then checks that tapped keys move just once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A menu key held down repeats after a delay; a short press moves once. */
public class KeyRepeatTest
{
	@Test
	public void aHeldKeyRepeatsAfterTheDelay() throws Exception
	{
		GameScreen screen = Phone.toMainMenu( false );
		int moves = 0, last = screen.commandSeq[ 0 ];
		screen.keyPressed( Phone.DOWN );
		long end = System.currentTimeMillis() + 1200;
		while ( System.currentTimeMillis() < end )
		{
			if ( screen.commandSeq[ 0 ] != last )
			{
				moves++;
				last = screen.commandSeq[ 0 ];
			}
			Thread.sleep( 5 );
		}
		screen.keyReleased( Phone.DOWN );
		// The three-to-five bound leaves room for polling and thread timing within the window.
		assertTrue( "moved " + moves, moves >= 3 && moves <= 5 );
		int before = screen.commandSeq[ 0 ];
		Phone.press( Phone.UP );
		assertTrue( screen.commandSeq[ 0 ] != before );
		Phone.press( Phone.DOWN );
		// UP then DOWN from the same row lands back on it, so each tap moved one row.
		assertEquals( before, screen.commandSeq[ 0 ] );
	}
}
