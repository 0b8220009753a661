/*
 * MIDlet entry point that builds the game canvas when constructed, shows it and starts its thread
 * on start, and on quit saves settings, stops the thread and closes sounds.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * FIFA Manager game for MIDP devices.
 */
public class FifaManager extends MIDlet 
{
   public static GameCanvas screen; 
   private static Display display; 

   
   public FifaManager()
   {
	  System.gc();
	  screen=new GameCanvas(this);
      
   }
   
   public void startApp()
   {
      display=Display.getDisplay(this);
      
      // The screen is null after destroyApp, so a later start shows nothing.
      if(screen != null)
      {
         display.setCurrent(screen);
         screen.startThread();
      }

   }
      
      public void pauseApp(){}
      
      public final void quit()
      {
         // Cleanup runs here because notifyDestroyed does not make the platform call destroyApp.
         destroyApp(true);
         notifyDestroyed();
      }
      
      protected void destroyApp(boolean unConditional)
      {
    	 GameEngine.saveSettings();
         if(screen != null)
            GameCanvas.stopThread();
            
         GameCanvas.closeSounds();
         screen = null;
      }
}
