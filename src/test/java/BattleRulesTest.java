import static org.junit.Assert.assertEquals;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The damage, hit, xp and catch rules that battles rest on, on a stage of its own. */
public class BattleRulesTest {

    private static Graphics offscreen;
    private CardBattleCanvas stage;

    @BeforeClass
    public static void device() throws Exception {
        Game.toMainMenu();
        offscreen = Image.createImage(176, 208).getGraphics();
    }

    @AfterClass
    public static void realRandom() {
        GameCanvas.random = new Random();
    }

    @Before
    public void tables() {
        stage = new CardBattleCanvas(Game.canvas, offscreen, new Painter(offscreen));
        stage.loadTables();
        stage.loadFrameImages(0);
        stage.loadSprites();
    }

    /** A unit with the table values of its species at a level, no cards, item or modifiers. */
    private CharacterData unit(int species, int level) {
        CharacterData unit = new CharacterData();
        unit.stats = new byte[24];
        unit.modifiers = new byte[4][2];
        System.arraycopy(stage.getCardRow(species), 0, unit.stats, 17, 7);
        unit.stats[15] = (byte) species;
        unit.stats[11] = (byte) level;
        unit.stats[13] = -1;
        unit.stats[14] = -100;
        unit.stats[16] = unit.stats[17];
        return unit;
    }

    private int hit(int card, CharacterData attacker, CharacterData defender) {
        stage.cardIndex = (byte) card;
        stage.attackerUnit = attacker;
        stage.defenderUnit = defender;
        stage.calcHit();
        return stage.hitPower;
    }

    @Test
    public void damageFollowsLevelsAffinityElementsAndEquipment() {
        // Fire fox (affinity 3 for fire) at level 10 plays fire card 1 (power 35) on a level 8 unit.
        CharacterData fox = unit(0, 10);
        // Thunder defender: (35 + 20 - 8 - 2) * 7 / 4 / 2 = 39.
        assertEquals(39, hit(1, fox, unit(4, 8)));
        // A card of another element (water, affinity 1) deals 7/8: 45 * 5 * 7 / 32 / 2 = 24.
        assertEquals(24, hit(2, fox, unit(4, 8)));
        // A defender of the card's element takes half: 315 * 4 / 32 / 2 = 19.
        assertEquals(19, hit(1, fox, unit(5, 8)));
        // Fire and water counter each other: 315 * 10 / 32 / 2 = 49.
        assertEquals(49, hit(1, fox, unit(3, 8)));
        // A wild enemy's attack is scaled by 3/8 instead of 1/2: 78 * 3 / 8 = 29.
        stage.difficultyLevel = 1;
        stage.actionFlags = 32;
        assertEquals(29, hit(1, fox, unit(4, 8)));
        stage.actionFlags = 16;
        // Item 10 held by the defender halves fire damage, and a doubled attack modifier doubles it.
        CharacterData shielded = unit(4, 8);
        shielded.stats[13] = 10;
        assertEquals(19, hit(1, fox, shielded));
        fox.modifiers[1][0] = 100;
        assertEquals(78, hit(1, fox, unit(4, 8)));
        // Any hit deals at least 1.
        assertEquals(1, hit(5, unit(4, 1), unit(29, 50)));
    }

    @Test
    public void drainTakesExactlyTheHitPowerInQuarterSteps() {
        stage.defenderUnit = unit(4, 8);
        stage.defenderUnit.stats[16] = 0;
        stage.hitPower = 37;
        stage.computeDamage(37);
        assertEquals(10, stage.damageAmount);
        stage.hitStage = 10;
        int ticks = 0;
        while (stage.hitStage != 100 && ticks < 20) {
            stage.updateHp();
            ticks++;
        }
        assertEquals(-37, stage.defenderUnit.stats[16]);
        assertEquals(5, ticks);
    }

    @Test
    public void speedDecidesHitOrMiss() {
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 99;
            }
        };
        stage.cardIndex = 1;
        CharacterData fast = unit(0, 10);
        CharacterData slow = unit(4, 10);
        fast.stats[18] = 10;
        slow.stats[18] = 6;
        stage.attackerUnit = fast;
        stage.defenderUnit = slow;
        // Lead 4: 92 + 4 + 4 = 100 beats a roll of 99.
        stage.rollHit();
        assertEquals(10, stage.hitStage);
        // Behind by 4: 92 - 4 - 1 = 87 misses it.
        stage.attackerUnit = slow;
        stage.defenderUnit = fast;
        stage.rollHit();
        assertEquals(2, stage.hitStage);
    }

    @Test
    public void xpCarriesOverTwoLevels() {
        CharacterData fox = unit(0, 10);
        fox.stats[14] = -30;
        stage.party = new CharacterData[] {fox, null, null, null, null};
        stage.partySize = 1;
        stage.difficultyLevel = 1;
        stage.stringCursor = 150;
        int maxHp = fox.stats[17];
        int speed = fox.stats[18];
        stage.hitStage = 0;
        for (int i = 0; i < 20 && stage.hitStage == 0; i++) {
            stage.battleStep(0);
        }
        assertEquals(12, fox.stats[11]);
        assertEquals(-80, fox.stats[14]);
        assertEquals(maxHp + 4, fox.stats[17]);
        assertEquals(speed + 1, fox.stats[18]);
    }

    @Test
    public void evolutionAtItsLevelKeepsLevelAndCards() {
        CharacterData fox = unit(0, 16);
        fox.stats[0] = 1;
        fox.stats[1] = 6;
        fox.stats[16] = -60;
        stage.rollCards(fox, 1);
        assertEquals(2, stage.battleMode);
        assertEquals(1, fox.stats[15]);
        assertEquals(16, fox.stats[11]);
        // The new species' stats 15-23 come with it, hp among them.
        assertEquals(fox.stats[17], fox.stats[16]);
        assertEquals(6, fox.stats[1]);
        // Other levels neither evolve nor offer cards.
        CharacterData other = unit(0, 17);
        stage.battleMode = 0;
        stage.shapeBuffer = null;
        stage.rollCards(other, 1);
        assertEquals(0, other.stats[15]);
        assertEquals(null, stage.shapeBuffer);
    }

    @Test
    public void aCatchWithAFullPartyGoesToTheReserveRestored() {
        stage.party = new CharacterData[5];
        for (int i = 0; i < 5; i++) {
            stage.party[i] = unit(0, 5);
        }
        stage.partySize = 5;
        stage.reserve = new CharacterData[50];
        stage.reserveSize = 0;
        stage.enemyUnit = unit(3, 4);
        stage.enemyUnit.stats[16] = -99;
        stage.addUnit();
        assertEquals(5, stage.partySize);
        assertEquals(1, stage.reserveSize);
        assertEquals(stage.reserve[0].stats[17], stage.reserve[0].stats[16]);
    }
}
