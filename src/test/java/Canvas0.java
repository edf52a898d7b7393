/** Key codes of the phone's keys that no screen of the game uses. */
public class Canvas0 {
    public static final int KEY_STAR = 42, KEY_POUND = 35;
}
