/*
 * Runs the game's MIDlet lifecycle: the first startApp reads descriptor properties, creates
 * GameMain and shows its menu, while a later startApp after pauseApp only re-shows the existing
 * view; both exit paths save options first, ignoring failures.
 */
package brat2;

import classes.GameMain;

import javax.microedition.midlet.MIDlet;

import unnamed.GlomoRegStarter;

public final class Brat2 extends MIDlet
{
	public static Brat2 instance;
	private boolean paused;
	public static boolean active;
	public String wapLink;
	public String friendSms;
	public static String[] extraArgs = null;
    public static final String[] languageCodes = new String[] 
    {"en", "de", "fr", "es", "it", "cz", "ru"};
    public static String[] languageNames;
    public static boolean introShown;
	
	public Brat2()
	{
		instance = this;
	}

	protected final void startApp()
	{
        GlomoRegStarter.start(this);
		// The paused flag separates a resume from the first launch, since the platform calls
		// startApp again after pauseApp.
		if (paused) 
		{
			paused = false;
			GameMain.view.showNotify();
		}
		else 
		{
            String temp = getAppProperty("WapLinkName");
            if (temp != null)
            {
                // WapLinkName holds the name of another property that holds the link; without it
                // wapLink stays null.
                wapLink = getAppProperty(temp);            
            }
            friendSms = getAppProperty("FriendSMS");

            GameMain game = new GameMain();
            game.showMenu(); 
		}
	}
	
	protected final void pauseApp()
	{
		paused = true;	
		if (GameMain.instance != null)
		{
		    GameMain.view.hideNotify(); 
		}
	}
	
	protected final void destroyApp(boolean unconditional)
	{
		try 
		{
			GameMain.saveOptions();
		}
		catch(Exception e)
		{
			
		}
	}

	public final void quit()
	{
		try 
		{
			GameMain.saveOptions();
		}
		catch(Exception e)
		{
			
		}
		// The platform does not call destroyApp after notifyDestroyed, so options are saved here
		// first.
		notifyDestroyed();	
	}
}
