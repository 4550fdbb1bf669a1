/**
 * Runs one refresh step on a new thread that each constructor starts around this object right
 * after storing the target and action code. Code 123 closes the controller's phase; other codes
 * call battle canvas methods picked by their bits and value.
 */
public class ActionThread extends Thread {
    CardBattleCanvas game;
    GameCanvas controller;
    int action;

    public ActionThread(CardBattleCanvas game, int action) {
        this.game = game;
        this.action = action;
        new Thread(this).start();
    }

    public ActionThread(GameCanvas controller, int action) {
        this.controller = controller;
        this.action = action;
        new Thread(this).start();
    }

    public void run() {
        try {
            if (action == 123) {
                controller.markPhaseDone();
                controller.phaseDone = 5;
                return;
            }
            // Bit 0x10 wins over codes 1, 3 and 4; bit 0x20 then adds a target refresh, so 0x30
            // refreshes the player, then the target.
            if ((action & 0x10) == 16) {
                game.cursorIndex = 0;
                game.refreshPlayer();
            } else if (action == 1) {
                game.initBattle();
                game.refreshTarget();
                game.loadSprites();
            } else if (action == 3) {
                game.refreshEnemy();
            } else if (action == 4) {
                game.refreshInspect();
            }
            if ((action & 0x20) == 32) {
                game.refreshTarget();
            }
            game.busyState = 3;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
