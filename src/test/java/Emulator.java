import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator: the emulator is started once, headless, with MyMidlet
 * loaded by its MIDlet class loader, and each test class is loaded by that same loader, so the
 * tests use the game's classes as the emulator joins them.
 */
public class Emulator extends BlockJUnit4ClassRunner {
	private static ClassLoader midletLoader;
	private static final String[] JUNIT_CLASSES = { "org.junit.Test", "org.junit.Test$None",
			"org.junit.runner.RunWith", "org.junit.Before", "org.junit.After", "org.junit.BeforeClass",
			"org.junit.AfterClass", "org.junit.Ignore" };

	public Emulator(Class<?> testClass) throws InitializationError {
		super(load(testClass));
	}

	private static Class<?> load(Class<?> testClass) throws InitializationError {
		try {
			return boot().loadClass(testClass.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	private static synchronized ClassLoader boot() throws Exception {
		if (midletLoader == null) {
			String path = new File("target/classes").getAbsolutePath() + File.pathSeparator
					+ new File("target/test-classes").getAbsolutePath();
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath", path, "MyMidlet" });
			for (int i = 0; i < 200 && midletLoader == null; i++) {
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet != null) {
					midletLoader = midlet.getClass().getClassLoader();
					// JUnit's annotations must stay the runner's own classes.
					for (String name : JUNIT_CLASSES) {
						((MIDletClassLoader) midletLoader).disableClassPreporcessing(name);
					}
				} else {
					Thread.sleep(50);
				}
			}
		}
		return midletLoader;
	}
}
