/*
 * Drives the mouse and keyboard and captures the screen through one java.awt.Robot, created lazily
 * and shared by all static methods. Every robot action first runs init(), directly or through a
 * helper. init() creates the robot once and measures baseLocation, which is the pointer position
 * that a robot move to (0,0) produces. Every later mouse move subtracts this offset, so callers
 * can pass pointer coordinates. Key and button actions press, wait and release with fixed pauses
 * of 25 or 50 ms, so each step arrives as a separate event.
 */
package norvinia;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JFrame;

public class RobotUtil
{
	/**
	 * Created once by init() and reused afterwards; null means init() has not yet succeeded.
	 */
	private static Robot robot;
	/**
	 * Pointer position reached after a robot move to (0,0); it is subtracted from every target so
	 * that robot.mouseMove lands at the requested pointer position.
	 */
	private static Point baseLocation;

	public static void init()
	{
		// Returning early keeps a second call from moving the mouse again and re-measuring the
		// offset. It also ends the nested call when moveMouseTo below calls init() again.
		if(robot != null)
			return;
		try
		{
			robot = new Robot();
		}
		catch (AWTException e)
		{
			// AWTException, raised when the platform does not allow low-level input control,
			// becomes unchecked; robot stays null, so a later call tries again.
			throw new RuntimeException(e);
		}
		//This code deteminates the offset for the mouse move API to refer to
		//we first record our start position.
		//Then we move the mouse (0,0) since we know, all the time (0,0) is in the top left corner of the screen.
		final Point mouseLocation = getMouseLocation();
		// Uses the raw robot call rather than moveMouseTo, because baseLocation is not set yet and
		// moveMouseTo subtracts it.
		robot.mouseMove(0,0);

		//Then we see where we are, move the mouse to our original location and save the baseLocation
		baseLocation = getMouseLocation();
		// Runs only after baseLocation is set, so the restore is corrected by the offset: with
		// baseLocation (100, 50) and a start at (400, 300), the robot is told (300, 250).
		moveMouseTo(mouseLocation);
	}

	public static void delay(int ms)
	{
		// Every public entry point that uses the robot calls init() first, so the robot and
		// baseLocation exist before use.
		init();
		robot.delay(ms);
	}

	//------------------------------------------
	public static void centerMouseOnFrame(JFrame frame)
	{
		init();
		final Dimension d = frame.getSize();
		final Point p = frame.getLocation();
		final int halfW = d.width/2;
		final int halfH = d.height/2;
		final int pointX = p.x + halfW; //center x of component
		final int pointY = p.y + halfH; //center y of component
		// Example: a frame at (100, 200) of size 400 x 300 has its center at (300, 350); with
		// baseLocation (0, 0) the robot moves there unchanged.
		robot.mouseMove(pointX - baseLocation.x, pointY - baseLocation.y);
	}

	//------------------------------------------
	public static Point getMouseLocation()
	{
		final PointerInfo info = MouseInfo.getPointerInfo();
		// Returns pointer coordinates, the same space baseLocation was measured in; no robot or
		// init() is needed.
		return info.getLocation();
	}

	//------------------------------------------
	public static void moveMouseTo(final Point dest)
	{
		moveMouseTo(dest.x, dest.y);
	}

	//------------------------------------------
	public static void moveMouseTo(final int x, final int y)
	{
		init();
		// Converts pointer coordinates to robot coordinates by subtracting the offset measured in
		// init().
		robot.mouseMove(x - baseLocation.x, y - baseLocation.y);
	}

	//------------------------------------------
	public static void dragMouseTo(final int destX, final int destY, final int buttonNumber)
	{
		init();
		// Resolved before anything is pressed, so an unsupported button number throws without
		// leaving a button held.
		final int buttonID = getButtonMask(buttonNumber);

		//Playback drop
		robot.mousePress(buttonID);
		robot.delay(50);

		robot.mouseMove(destX - baseLocation.x, destY - baseLocation.y) ;
		robot.delay(50);
		robot.mouseRelease(buttonID);
		robot.delay(50);
	}

    //------------------------------------------
	private static int getButtonMask(final int buttonNumber)
	{
		final int buttonID;
        switch(buttonNumber)
		{
			case 1:
				buttonID = InputEvent.BUTTON1_DOWN_MASK;
				break;
			case 2:
				buttonID = InputEvent.BUTTON2_DOWN_MASK;
				break;
			case 3:
				buttonID = InputEvent.BUTTON3_DOWN_MASK;
				break;
			default:
				throw new RuntimeException("" + buttonNumber);
		}
		return buttonID;
	}

	//------------------------------------------
	public static void mousePress(final int buttonNumber)
	{
		init();
        final int buttonID = getButtonMask(buttonNumber);
		// Presses and then releases, so this is a full click at the current pointer position
		// rather than a held press.
		robot.mousePress(buttonID);
		robot.delay(50);
		robot.mouseRelease(buttonID);
		robot.delay(50);
	}

	//------------------------------------------
	public static void keyPress(final int keyCode)
	{
		// A null modifier array makes keyPressLocal press the key alone; the public array overload
		// rejects null and empty arrays, so only this overload reaches that case.
		keyPressLocal(null, keyCode);
	}

	//------------------------------------------
	public static void keyPress(final int keyModifier, final int keyCode)
	{
		// Wraps the single modifier so it goes through the same checks as the array form.
		final int[] keyModifiers = { keyModifier };
		keyPressLocal(keyModifiers, keyCode);
	}

	//------------------------------------------
	public static void keyPress(final int[] keyModifiers, final int keyCode)
	{
		if(keyModifiers == null)
			throw new RuntimeException("keyModifiers == null");
		if(keyModifiers.length == 0)
			throw new RuntimeException("keyModifiers.length == 0");

		keyPressLocal(keyModifiers, keyCode);
	}

	//------------------------------------------
	private static void keyPressLocal(final int[] keyModifiers, final int keyCode)
	{
		// Each modifier must be Shift, Control, Alt or AltGraph and may appear only once.
		// Modifiers are pressed in array order and held while the key is pressed and released,
		// then released in the same array order.
		init();
		if(keyModifiers != null)
		{
		    for(int i=0; i<keyModifiers.length; i++)
			{
		    	final int keyModifier = keyModifiers[i];
	            if((keyModifier != KeyEvent.VK_SHIFT)
	            		&& (keyModifier != KeyEvent.VK_CONTROL)
	            		&& (keyModifier != KeyEvent.VK_ALT)
	            		&& (keyModifier != KeyEvent.VK_ALT_GRAPH))
				{
					throw new RuntimeException("keyModifier != KeyEvent.VK_SHIFT "
							+ "&& keyModifier != KeyEvent.VK_CONTROL "
							+ "&& keyModifier != KeyEvent.VK_ALT  "
							+ "&& keyModifier != KeyEvent.VK_ALT_GRAPH " + keyModifier
							+ " " + i + " " + Arrays.toString(keyModifiers));
				}

				// A modifier whose reported position lies below i is treated as an earlier copy,
				// and the call throws before pressing it again.
				final int index = ArrayUtil.indexOf(keyModifiers, keyModifier);
				if((index != -1) && (index < i))
					throw new RuntimeException("keyModifier " + keyModifier + " set twice in array "
												+ Arrays.toString(keyModifiers));

		    	robot.keyPress(keyModifier);
				robot.delay(50);
			}
		}

	    robot.keyPress(keyCode);
		robot.delay(50);

	    robot.keyRelease(keyCode);
		robot.delay(50);

		if(keyModifiers != null)
		{
		    for(int i=0; i<keyModifiers.length; i++)
			{
		    	final int keyModifier = keyModifiers[i];
				robot.keyRelease(keyModifier);
				robot.delay(50);
			}
		}
	}

    //------------------------------------------
	public static void type(final String textToType)
	{
		init();
		for(int i=0; i<textToType.length(); i++)
		{
			// Each char is mapped to its key code; an upper case letter is typed with shift held.
			final char c = textToType.charAt(i);
			// For a character that has no key, getExtendedKeyCodeForChar returns VK_UNDEFINED, and
			// Robot.keyPress rejects that code with IllegalArgumentException.
			final int keyCode = KeyEvent.getExtendedKeyCodeForChar(c);
			if(Character.isUpperCase(c))
				robot.keyPress(KeyEvent.VK_SHIFT);
			robot.keyPress(keyCode);
			robot.delay(25);
			robot.keyRelease(keyCode);
			if(Character.isUpperCase(c))
				robot.keyRelease(KeyEvent.VK_SHIFT);
			robot.delay(25);
		}
	}

	//------------------------------------------
	public static BufferedImage doScreenCapture(final int x, final int y, final int w, final int h)
	{
		init();
		// The rectangle is in screen coordinates and is passed without the baseLocation offset
		// used for mouse moves.
		return robot.createScreenCapture(new Rectangle(x, y, w, h));
	}
}
