import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {
    static Config game;

    static Object get(String field) throws Exception {
        return Emulator.get(game, field);
    }

    static int number(String field) throws Exception {
        return (Integer) get(field);
    }

    static AnimatedSprite player() throws Exception {
        return (AnimatedSprite) get("player");
    }

    /** Swipes from the player's screen position by (dx, dy). */
    static void swipe(int dx, int dy) throws Exception {
        int x = number("screenX") + 60;
        int y = number("screenY") + 80;
        Emulator.press(x + dx, y + dy);
        Emulator.release(x + dx, y + dy);
    }

    /** Starts a game from the hub and waits for the player to land. */
    static void play() throws Exception {
        Emulator.start();
        Emulator.toHub();
        Emulator.tap(240, HubTest.PLAY);
        Emulator.waitScreen(6);
        game = GameBase.gameScreen;
        Emulator.waitFor(() -> number("playerState") == 1, 10000);
    }

    /** Puts a roaming monster on the player: it catches the player on the next frame. */
    static void catchPlayer() throws Exception {
        int[] states = (int[]) get("ghostStates");
        Emulator.waitFor(() -> states[0] == 3 || states[0] == 4, 10000);
        GlowEffect ghost = ((GlowEffect[]) get("ghosts"))[0];
        ghost.xPos = player().xPos;
        ghost.yPos = player().yPos;
        Emulator.waitFor(() -> number("playerState") == 2, 2000);
    }

    @Test
    public void swipesDotsMonstersPelletsLevelsPauseMenuAndGameOver() throws Exception {
        play();

        // Chasing monster 3 aims at the player, twenty columns away on its row, at its next fork.
        int[] states = (int[]) get("ghostStates");
        GlowEffect three = ((GlowEffect[]) get("ghosts"))[3];
        int[] target = ((int[][]) get("ghostTargets"))[3];
        Emulator.waitFor(() -> states[3] == 3 || states[3] == 4, 10000);
        target[0] = -100;
        Emulator.waitFor(() -> {
            if (target[0] != -100) {
                return true;
            }
            states[3] = 4;
            player().tileCol = three.tileCol < 24 ? three.tileCol + 20 : three.tileCol - 20;
            player().tileRow = three.tileRow;
            return false;
        }, 10000);
        assertArrayEquals(new int[]{player().tileCol, player().tileRow}, target);
        player().tileCol = 21;
        player().tileRow = 20;

        swipe(100, 0);
        Emulator.waitFor(() -> number("direction") == 4, 2000);
        Emulator.waitFor(() -> number("score") > 0, 3000);
        int column = player().tileCol;
        assertTrue(column > 21);

        catchPlayer();
        assertEquals(2, number("lives"));
        Emulator.waitFor(() -> number("playerState") == 1, 15000);

        // The first pellet is placed three tiles ahead of the player, who runs into it.
        int[][][] pellets = (int[][][]) get("pelletTiles");
        pellets[0][0][0] = player().tileCol + 3;
        pellets[0][0][1] = player().tileRow;
        swipe(100, 0);
        Emulator.waitFor(() -> number("ghostMode") == 5, 5000);
        GlowEffect[] ghosts = (GlowEffect[]) get("ghosts");
        assertTrue(ghosts[0].useTinted);
        Emulator.waitFor(() -> states[0] == 5, 10000);
        int score = number("score");
        ghosts[0].xPos = player().xPos;
        ghosts[0].yPos = player().yPos;
        Emulator.waitFor(() -> states[0] == 6, 3000);
        assertTrue(number("score") >= score + 200);

        // The pause menu: volume up, then resume.
        Emulator.tap(100, 740);
        Emulator.waitFor(() -> (Boolean) get("pauseMenuOpen"), 2000);
        int volume = GameBase.scheduler.volume;
        Emulator.tap(300, 454);
        assertEquals(volume + 10, GameBase.scheduler.volume);
        Emulator.tap(240, 236);
        Emulator.waitFor(() -> !(Boolean) get("pauseMenuOpen"), 2000);

        // With the dots and pellets gone the level is cleared and stage 2 starts.
        for (AnimatedSprite pellet : (AnimatedSprite[]) get("pellets")) {
            pellet.visible = false;
        }
        Emulator.set(game, "dotsLeft", 0);
        Emulator.waitFor(() -> number("gameState") == 4, 3000);
        Emulator.waitFor(() -> number("level") == 2, 10000);
        Emulator.waitFor(() -> number("playerState") == 1, 10000);

        // The last life: game over waits for a tap, then a low score goes back to the hub.
        Emulator.set(game, "lives", 1);
        catchPlayer();
        Emulator.waitFor(() -> number("gameState") == 5, 15000);
        Emulator.tap(240, 400);
        Emulator.waitScreen(3);
        assertFalse(GameBase.gameView.paused);

        // Clearing stage 16 shows the end picture; a low score then goes back to the hub.
        Emulator.tap(240, HubTest.PLAY);
        Emulator.waitScreen(6);
        Emulator.waitFor(() -> number("playerState") == 1, 10000);
        Emulator.set(game, "level", 16);
        for (AnimatedSprite pellet : (AnimatedSprite[]) get("pellets")) {
            pellet.visible = false;
        }
        Emulator.set(game, "dotsLeft", 0);
        Emulator.waitScreen(9);
        Emulator.tap(240, 400);
        Emulator.waitScreen(3);
        assertEquals(1, Emulator.get(GameBase.scheduler, "musicTrack"));
    }
}
