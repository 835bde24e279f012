import javax.microedition.midlet.MIDlet;

public final class NET_Lizard extends MIDlet // MIDlet base
{

	/** singleton of the midlet */
	static NET_Lizard instance; // singleton

	

	static GameScreen mainScreen;

	/** the resources of the sound effect slots 0..5 and of slot 6, the menu music */
	static final String[] soundSource =
	{ "/s0.mid", "/s1.mid", "/s2.mid", "/s3.mid", "/s4.mid", "/s5.mid", "/mm0.mid" };




	/**
	 * The singleton and the resource loader are set before GameScreen is built, so its constructor
	 * can already use both.
	 */
	public NET_Lizard() {
		instance = this;
		
		/// create the resourceloader
		ResourceLoader.createInstance();

		mainScreen = new GameScreen();
	}


	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() {

		mainScreen.showAndStart();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public final void pauseApp() {
		notifyPaused();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}



	/**
	 * The loader is released first. Afterwards instance is null, so any later read of
	 * NET_Lizard.instance throws NullPointerException.
	 */
	public static void shutdown()
	{

		// release the resource loader
		ResourceLoader.reset();

		/// shutdown app
		instance.destroyApp(true);
		instance.notifyDestroyed();

		// drop the singleton
		instance = null;
	}

}
