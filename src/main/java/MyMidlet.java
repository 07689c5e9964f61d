import javax.microedition.midlet.MIDlet;

public class MyMidlet extends MIDlet 
{
	static MyMidlet instance;

	private boolean started;

	/**
	 * The intro opens here, once, rather than in the constructor: the emulator finds the MIDlet's
	 * images only after the MIDlet has started, and the intro's thread loads them at once.
	 */
	public final void startApp() {
		if (!started) {
			started = true;
			new IntroCanvas();
		}
	}
	public final void pauseApp() {}
	public final void destroyApp(boolean z) {}

	public MyMidlet()
	{
		instance = this;
	}

	/**
	 * Works once only: it clears instance, which later calls dereference.
	 */
	public static final void quit()
	{
		instance.notifyDestroyed();
		instance = null;
	}
}
