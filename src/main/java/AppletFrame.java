import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.event.WindowEvent;

/**
 * Window that hosts the applet at the applet's size, placed at 100,100 on screen.
 */
class AppletFrame extends Frame {
    private Applet applet;

    protected AppletFrame(Applet applet) {
		super("Chat Client");
        this.applet = applet;

		// Window events come as new events: a text field's input method listens on the window,
		// which stops the old handleEvent path.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		pack();
        setBounds(100, 100, applet.getSize().width, applet.getSize().height);
        show();
    }

    protected void processWindowEvent(WindowEvent event) {
        // Closing the window stops the applet; the close event is still passed on to Frame.
        if (event.getID() == WindowEvent.WINDOW_CLOSING && applet != null) {
            applet.stop();
        }
        super.processWindowEvent(event);
    }
}
