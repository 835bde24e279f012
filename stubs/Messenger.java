/**
 * Stand-in for the phone's SMS messaging (the purchase dialog's billing channel), which this
 * host lacks. It sends nothing and answers unpaid: nothing unlocks the game.
 */
final class Messenger
{
	/** Sends nothing; returns false, unpaid. */
	static boolean sendMessage( String body, String address )
	{
		return false;
	}
}
