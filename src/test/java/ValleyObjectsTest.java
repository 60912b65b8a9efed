import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 17 in level 2, played by the deer: the lever (an item) moves the bridge and, through the
// gate trigger, starts the raft on its path; the crate is pushed; the button (a device) opens the
// gate; the raft lifts the player.
public class ValleyObjectsTest {

    @Test
    public void theLeverStartsTheRaftTheCrateIsPushedAndTheButtonOpensTheGate() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(1, 1);
        Game.place(544, 208);
        // Reaching 544,208 runs the swap scene. The test waits until the deer plays and no scene
        // is running.
        assertTrue(Game.until(60, () -> Game.num(Game.player(), "kind") == 1
            && Game.num("GameScreen", "currentZone") == -1));

        Object raft = Game.objects(28).get(0);
        // 12 is waiting and 11 is moving on its path.
        assertEquals("waits", 12, Game.num(raft, "state"));
        Game.place(300, 248);
        Object lever = Game.objects(20).get(0);
        Object bridge = Game.objects(34).get(0);
        Game.place(290, 206);
        assertTrue("pressed", Game.until(30, () -> Game.num(lever, "sequence") == 2));
        assertTrue("the bridge moves", Game.until(60, () -> Game.x(bridge) >= 350));
        assertTrue("the gate lets the raft go", Game.until(30, () -> Game.num(raft, "state") == 11));

        Object crate = Game.objects(23).get(0);
        // Any scene the lever started must end before the crate is pushed.
        Game.until(120, () -> Game.num("GameScreen", "currentZone") == -1);
        Game.place(430, 248);
        Game.hold(Game.RIGHT, 80);
        // The wall stops the crate at x 496.
        assertEquals("pushed to the wall", 496, Game.x(crate));

        Object gate = Game.objects(15).get(0);
        Game.place(728, 116);
        // Standing on the button presses it at once, with no wait.
        assertEquals("pressed", 2, Game.num(Game.objects(10).get(0), "sequence"));
        assertTrue("the gate opens", Game.until(60, () -> Game.num(gate, "sequence") == 2));

        Game.place(800, 152);
        // The raft may take up to 250 frames to reach the foot of its lift.
        assertTrue(Game.until(250, () -> Game.x(raft) == 848 && Game.y(raft) == 148));
        Object deer = Game.player();
        // The deer is put 8 pixels above the raft. Its y must then follow the raft's as the raft
        // rises above 86.
        Game.put(deer, 848, 140);
        assertTrue("the raft lifts the player", Game.until(100, () -> Game.y(raft) < 86 && Game.y(deer) == Game.y(raft)));
    }
}
