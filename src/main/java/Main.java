/*
 * Runs the game's MIDlet lifecycle. The first startApp loads settings, shows a new GameCanvas and
 * starts its loading, while later startApp calls resume music that pauseApp paused. destroyApp
 * saves settings and raises GameCanvas's shutdown flags before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    public boolean started = false;
    public Display theDisplay;
    public static Main currentMidlet;
    
    private GameCanvas mainScreen = null;
   
    public void startApp() {
        // The platform calls startApp again on each resume from pause, so this flag limits setup
        // to the first call.
        if (!started) {
            started = true;
            currentMidlet = this;
            theDisplay = Display.getDisplay(this);
            GameCanvas.loadSettings();

            mainScreen = new GameCanvas();
            
            theDisplay.setCurrent(mainScreen);
            mainScreen.startLoading();
        } else {
            if (GameCanvas.gameStarted) {
                if (GameCanvas.musicEnabled) {
                    if (GameCanvas.musicPlayer.getState() != Player.STARTED) {
                        mainScreen.resumeMusic();
                    }
                }
            }
        }
    }

    public void pauseApp() {
        if (GameCanvas.gameStarted) {
            if (GameCanvas.musicEnabled) {
                if (GameCanvas.musicPlayer.getState() == Player.STARTED) {
                    mainScreen.pauseMusic();

                }
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.saveSettings();
        GameCanvas.destroyed = true;
        GameCanvas.exiting = true;
        GameCanvas.closed = true;
        notifyDestroyed();
    }

    /**
     * Works only after the first startApp, because currentMidlet and theDisplay stay null until
     * then.
     */
    public static int numAlphaLevels() {
         return currentMidlet.theDisplay.numAlphaLevels();
    }
}
