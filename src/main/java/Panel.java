/**
 * A panel slot of the scene; the game only reserves room for ten of them.
 */
public class Panel
{
}
