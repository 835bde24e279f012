/*
 * Starts the MIDlet through Phone and waits until the display shows GameScreen and gameMode
 * reaches 1 with its thread running.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;
import org.junit.Test;

/** The MIDlet starts headless the way the emulator starts it. */
public class StartTest
{
	@Test
	public void gameScreenIsShownAndItsThreadRuns() throws Exception
	{
		final GameScreen screen = Phone.start();
		Phone.waitFor( "GameScreen to be current", new Callable<Boolean>()
		{
			public Boolean call()
			{
				return Display.getDisplay( NET_Lizard.instance ).getCurrent() == screen;
			}
		}, 10000 );
		Phone.waitForMode( 1, 10000 );
		assertTrue( screen.gameThread.isAlive() );
	}
}
