/*
 * Carries only a level value, in field l.
 */
package qsbk.app.live.b;

public class LevelUp {
    public int l;
}
