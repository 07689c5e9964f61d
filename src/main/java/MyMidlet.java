import javax.microedition.midlet.MIDlet;

public class MyMidlet extends MIDlet 
{
	static MyMidlet instance;

	public final void startApp() {}
	public final void pauseApp() {}
	public final void destroyApp(boolean z) {}

	public MyMidlet()
	{
		instance = this;
		new IntroCanvas();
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
