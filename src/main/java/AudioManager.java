import javax.microedition.lcdui.Display;

/**
 * Feedback through the phone's vibrator; GameScreen calls it only while vibration is switched on.
 */
final class AudioManager
{
	static void vibrate()
	{
		Display.getDisplay( NET_Lizard.instance ).vibrate( 200 );
	}
}
