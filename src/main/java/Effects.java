/**
 * Short feedback effects of play, through SoundPlayer's effect slots.
 */
final class Effects
{
	/** the effect slot of a well-timed press in the struggle */
	static final int HIT = 2;

	/** Plays the hit effect when the effects are loaded and sound is on. */
	static void hit()
	{
		if ( GameScreen.soundEnabled && SoundPlayer.effectPlayers != null )
			SoundPlayer.play( HIT );
	}
}
