import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens to the sound player. The game times its sounds from their lengths in the data, so no
 * player event needs an action.
 */
public class PlayerEventListener implements PlayerListener
{
    public void playerUpdate(Player player, String event, Object eventData)
    {
    }
}
