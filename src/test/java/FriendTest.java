import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 17, the chaser family: the nest sends a friend that the bear takes, carries, throws (it flattens
// the boar in its way), and that follows it again, however far it is thrown.
public class FriendTest {

    @Test
    public void theNestSendsAFriendThatIsTakenCarriedThrownAndFollowsAgain() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
        Game.play(1, 1);
        Game.place(170, 248);
        // Kind 11 is the friend and state 1 is following; exactly one may exist.
        Game.Check following = () -> Game.objects(11).size() == 1 && Game.num(Game.objects(11).get(0), "state") == 1;
        assertTrue("sent and following", Game.until(90, following));
        Object friend = Game.objects(11).get(0);
        Object bear = Game.player();
        Game.press(Game.FIRE);
        assertEquals("carried", 1, Game.num(bear, "subState"));
        assertNotNull("the aim", Game.get("GameScreen", "popup"));
        Game.frames(5);
        // The aim is set directly, so the throw does not depend on the frame the aim had reached.
        Game.set("GameScreen", "popupValue", 160);
        Game.press(Game.FIRE);
        assertEquals("thrown", 12, Game.num(friend, "state"));
        Object boar = Game.objects(2).get(0);
        // Sequence 5 is the boar flattened.
        assertTrue("it flattens the boar", Game.until(30, () -> Game.num(boar, "sequence") == 5));
        int flatX = Game.num(boar, "posX");
        Game.frames(6);
        assertEquals("which stays where it fell", flatX, Game.num(boar, "posX"));
        // State 17 comes after the bounces.
        assertTrue("bounces, then falls", Game.until(150, () -> Game.num(friend, "state") == 17));
        assertTrue("and follows again", Game.until(90, () -> Game.num(friend, "state") == 1));
        Game.press(Game.FIRE);
        Game.frames(5);
        Game.set("GameScreen", "popupValue", 125);
        Game.press(Game.FIRE);
        assertTrue("a far, level throw: a friend follows again", Game.until(300, following));

        // thrown from past the nest's rectangle, it is lost; once out of view, the nest leaves alone
        // the object that takes its place in the pool
        Object again = Game.objects(11).get(0), nest = Game.objects(12).get(0);
        Game.down(Game.RIGHT);
        // Walks right until x 268 or more, past the nest's rectangle.
        Game.until(200, () -> Game.x(bear) >= 268);
        Game.up(Game.RIGHT);
        Game.until(300, () -> Game.num("GameScreen", "currentZone") < 0);
        Game.frames(20);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.frames(5);
        Game.set("GameScreen", "popupValue", 160);
        Game.press(Game.FIRE);
        Game.down(Game.RIGHT);
        // The nest's slot going below 0 means it left the active pool.
        assertTrue(Game.until(100, () -> Game.num(nest, "slot") < 0));
        Game.up(Game.RIGHT);
        // Kind 33 is the thorn, as in HurtTest.
        assertEquals("the lost friend's pool object now holds a thorn", 33, Game.num(again, "kind"));
        assertTrue("which the nest leaves in place", Game.num(again, "slot") >= 0);
    }
}
