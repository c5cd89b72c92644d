/*
 * Hosts the game as a MIDlet. The first startApp builds the canvas, starts its game thread and
 * adds an Exit command, and every startApp links the canvas back to this MIDlet and puts it on
 * screen. destroyApp, reached directly or through the Exit command, stops the game loop and tells
 * the platform the MIDlet has ended.
 */
package Main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.PongCanvas;

public class PongAdvance extends MIDlet implements CommandListener
{
    private Display    display;
    private PongCanvas canvas;
    private Command    exitCommand;

    public void startApp()
    {
        if (canvas == null)
        {
            canvas = new PongCanvas();
            canvas.startGame();

            exitCommand = new Command("Exit", Command.EXIT, 0);
            canvas.addCommand(exitCommand);
            canvas.setCommandListener(this);
        }
        // This is set on every start because the canvas's Exit menu row calls destroyApp through
        // this reference.
        canvas.midlet = this;

        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        canvas.stopGame();
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable s)
    {
        if (c.getCommandType() == Command.EXIT)
        {
            destroyApp(true);
        }
    }
}
