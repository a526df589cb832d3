/**
 * The player, always slot 0 of the pool.
 */
public final class Player2 extends GameObject {
    static int lives;
    static final int maxHealth = 60;
    /**
     * While above 0 the HUD bar is lit; the HUD clears it when messageTimer runs out.
     */
    static int score;
    static GameObject effect;
    static GameObject linkedObject;
    int health = maxHealth;
    int actionTimer;

    Player2() {
        effect = this;
    }

    /**
     * Play goes on after screen 15.
     */
    void resume() {
        clearFlags(0x40000100);
    }
}
