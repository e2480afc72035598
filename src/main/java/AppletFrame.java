import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;

/**
 * Window that hosts the applet at the applet's size, placed at 100,100 on screen.
 */
class AppletFrame extends Frame {
    private Applet applet;

    protected AppletFrame(Applet applet) {
		super("Chat Client");
        this.applet = applet;

		pack();
        setBounds(100, 100, applet.getSize().width, applet.getSize().height);
        show();
    }

    public boolean handleEvent(Event event) {
        // Closing the window stops the applet; the close event is still passed on to Frame.
        if (event.id == Event.WINDOW_DESTROY && applet != null) {
            applet.stop();
        }
        return super.handleEvent(event);
    }
}
