/**
 * One player of the current game: name, portrait, score and the counters kept for trophies.
 */
public class MenuEntry
{
    String name;
    int icon;
    int score;
    // Score shown when the scoreboard count-up starts.
    int startScore;
    // Score as drawn, which counts up towards score.
    String scoreText;
    /**
     * Survival lives: a wrong answer or a time-out costs one.
     */
    int lives;
    int streak;
    int wins;
}
