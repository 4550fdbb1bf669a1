/*
 * Entry MIDlet: shows a CreditsScreen when constructed, and destroyApp shuts that screen down
 * before telling the platform it has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet  {

	private CreditsScreen screen = new CreditsScreen(this);

    public RPGMIDlet() {
		Display.getDisplay( this ).setCurrent( screen );
    }
    
    public void startApp() {}
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
        screen.shutdown();

        this.notifyDestroyed();
    }
}
