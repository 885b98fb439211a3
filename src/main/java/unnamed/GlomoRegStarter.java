/*
 * Gates MIDlet startup on a registrator check: start first validates the MIDlet against
 * securityString, keeps the created registrator in static glomoReg, and may run a registration
 * thread; a failed check blanks the display and ends the MIDlet.
 */
package unnamed;

import GlomoReg.GlomoRegistrator;

import glomoRegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlomoRegStarter {
	   private static GlomoRegistrator glomoReg = null;
	   // Application name, icon path, MIDlet class name
	   private static String securityString = "Russian Mafia, /brat2.png, brat2.Brat2";
	   
public static void start(MIDlet dlet)
{
    if (InitGlomoRegistrator(dlet))
    {
        final RegThread thread = new RegThread(dlet, glomoReg);
        // The thread starts if the demo elapsed value is below 3 or the app is unregistered, so a
        // registered app at 3 or more skips it.
        if (glomoReg.getDemoModeElapsed() < 3 || glomoReg.isRegistered() == false){
        	thread.start();
        }
    }
    else
    {
        try
        {
            Display display = Display.getDisplay(dlet);
            display.setCurrent(null);
            dlet.notifyDestroyed();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
    }
}
 
 private static boolean InitGlomoRegistrator(MIDlet dlet){
	  boolean result = false;
	  // Only an empty returned string counts as a pass; any other text leaves glomoReg untouched
	  // and returns false.
	  if (GlomoRegistrator.CheckMidletsSecutiry(dlet, 
			  new String[]{securityString}).compareTo("") == 0){
          glomoReg = new GlomoRegistrator(dlet);
          result = true;
	  }
          return result;
 }
}
