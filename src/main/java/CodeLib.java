/*
 * MIDlet entry point: the first startApp creates a BattleCanvas, makes it current on the display
 * and runs it on its own thread, and destroyApp clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CodeLib extends MIDlet
{
	public static CodeLib instance;
	public static BattleCanvas canvas;
	public static long instanceCount = 1161981756646125696L;

	public CodeLib()
	{
		instance = this;
		instanceCount++;
	}

	@Override
	public final void startApp()
	{
		// Checking for an existing canvas means a later startApp call reuses the running canvas
		// instead of starting a second thread.
		if( canvas == null )
		{
			canvas = new BattleCanvas();
			Display.getDisplay( this ).setCurrent( canvas );
			new Thread( canvas ).start();
		}
	}

	@Override
	public final void pauseApp()
	{
		notifyPaused();
	}

	@Override
	public final void destroyApp( final boolean unconditional )
	{
		Display.getDisplay( this ).setCurrent( null );
		notifyDestroyed();
		canvas = null;
	}
}
