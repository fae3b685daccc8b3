/**
 * One touchable object of the player-setup scene: its layout, its flags and the time it last
 * entered each state.
 */
public class Sprite
{
    int type;
    int id;
    int index;
    int parent;
    int depth;
    int kind;
    int x;
    int y;
    int originX;
    int originY;
    int width;
    int height;
    int anchorFlags;
    int flags;
    int scale;
    String label;
    int[] extraData;
    boolean clickable;
    boolean hidden;
    boolean visible;
    boolean enabled;
    boolean selectable;
    boolean scrollable;
    boolean draggableX;
    boolean draggableY;
    boolean fullClip;
    boolean onScreen;
    /**
     * State 0 has no history slot.
     */
    int state;
    int stateTime;
    // Time at which state i was last entered, at index i - 1.
    int[] history;
}
