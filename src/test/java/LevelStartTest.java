/*
 * Starts a New game on the difficulty screen's preselected entry, watches loadProgress climb, and
 * checks the lives, the player's kind, two pixel colours of the first frame, and that the camera
 * follows a run to the right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Jobs 3 and 11: New game loads level 1 on the chosen difficulty; the level, camera and HUD show.
public class LevelStartTest {

    @Test
    public void newGameLoadsLevelOneAndShowsMapCameraAndHud() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.press(Game.FIRE);
        assertEquals(21, Game.screenState());
        // The preselected entry is taken, and the 999 lives show that it is Easy.
        Game.press(Game.FIRE);
        assertEquals("loading", 9, Game.screenState());
        int before = Game.num("GameScreen", "loadProgress");
        Game.frame();
        assertTrue("the bar moves", Game.num("GameScreen", "loadProgress") > before);
        assertEquals(0, Game.num("GameScreen", "levelIndex"));
        assertTrue(Game.until(200, () -> Game.screenState() == 10));
        assertEquals("easy: endless lives", 999, Game.num("Actor", "lives"));
        assertEquals(0, Game.num(Game.player(), "kind"));

        Game.until(5, () -> Game.num("GameScreen", "currentZone") >= 0);
        // FIRE is pressed even if currentZone never became set, unlike Game.play, which checks it
        // first.
        Game.press(Game.FIRE);
        Game.frame();
        // Pixels are read from Game's 128x160 image, which every Game.frame paints.
        assertEquals("the HUD bar", 0x206020, Game.pixel(90, 8));
        assertEquals("the ground", 0x8b5a2b, Game.pixel(100, 156));
        int camera = Game.num("GameScreen", "camX");
        Game.hold(Game.RIGHT, 60);
        assertTrue("the camera follows", Game.num("GameScreen", "camX") > camera + 50);
        assertNotEquals(Game.pixel(0, 100), Game.pixel(0, 156));
    }
}
