/**
 * The player, always slot 0 of the pool. In a normal level 4 and 6 walk, 2 jumps, 5 strikes and 0
 * starts slow mode; its animations are 0 and 1 stand (by facing), 2 walk, 3 jump, 4 hurt, 5 hit.
 * Modes: 0 on the ground, 1 in the air.
 */
public final class Player2 extends GameObject {
    /**
     * Static, so it carries over respawns and tries; pickups cap it at 99, and falls and slow mode
     * spend it.
     */
    static int lives;
    static final int maxHealth = 60;
    /**
     * While above 0 the HUD bar is lit; the HUD clears it when messageTimer runs out.
     */
    static int score;
    /**
     * The constructor points this at the newest Player2.
     */
    static GameObject effect;
    static GameObject linkedObject;
    /**
     * Each hit takes 10, so six hits from 60 end the try on screen 24.
     */
    int health = maxHealth;
    /**
     * Ticks left in which touching an enemy does no harm.
     */
    int actionTimer;
    /**
     * Ticks left of a strike.
     */
    int strike;
    // where it last stood, 8.8
    int safeX;
    int safeY;
    // the lane of a compact level it runs on (feet y, 8.8)
    int laneY;

    Player2() {
        effect = this;
    }

    boolean assign(int slot, int objIndex, boolean force) {
        // Player-only state is reset before the base resets the rest; lives are kept.
        health = maxHealth;
        actionTimer = 0;
        strike = 0;
        laneY = 0;
        return super.assign(slot, objIndex, force);
    }

    void activate() {
        super.activate();
        // The spawn point is the first place a fall returns to.
        safeX = posX;
        safeY = posY;
    }

    void tick() {
        animate();
        if (scripted()) {
            return;
        }
        if (actionTimer > 0) {
            actionTimer--;
        }
        if (strike > 0) {
            strike--;
        }
        // The player ticks every frame, so it also runs the message timer: the text goes 40 ticks
        // after a message record fires.
        if (messageLeft > 0 && --messageLeft == 0) {
            GameScreen.currentMessage = null;
        }
        if (GameScreen.compactLevel) {
            run();
            return;
        }
        if (GameScreen.isHeld(4)) {
            // 2 px per tick.
            offX = -512;
            facing = 1;
        } else if (GameScreen.isHeld(8)) {
            offX = 512;
            facing = 0;
        } else {
            offX = 0;
        }
        if (GameScreen.isPressed(1) && mode == 0) {
            // A jump is only possible from the ground, where the last finish set mode 0; with 128
            // (0.5 px) added on the same tick it rises 5.5, 5, ... 0.5 px, which is 11 ticks and
            // 33 px.
            offY = -6 << 8;
        }
        // The fall speed caps at 6 px per tick.
        offY = Math.min(offY + 128, 6 << 8);
        // Taken to be in the air until finish finds ground under the feet.
        mode = 1;
        if (GameScreen.isPressed(16384)) {
            strike = 4;
        }
        // Slow mode costs a life, and is refused with no lives left or while it is already on.
        if (GameScreen.isPressed(16) && lives > 0 && !GameScreen.slowMode) {
            lives--;
            GameScreen.setSlowMode(true);
        }
        posX += offX;
        posY += offY;
    }

    /**
     * A compact level: it enters from the left to x 66, 2 and 8 change lane (y 131 and 148), 5
     * jumps and it lands back on the lane. checkCollision tests the step: 1 blocks and hurts, 2 is
     * a fall, 3 the finish.
     */
    void run() {
        if (laneY == 0) {
            laneY = posY;
        }
        if (mode == 0) {
            safeX = posX;
            safeY = posY;
        }
        offX = posX < 66 << 8 ? 512 : 0;
        if (mode == 0) {
            if (GameScreen.isPressed(1)) {
                laneY = 131 << 8;
            } else if (GameScreen.isPressed(2)) {
                laneY = 148 << 8;
            }
            if (GameScreen.isPressed(16384)) {
                // A 5 px rise that slows by 0.5 px per tick from the next tick on.
                offY = -5 << 8;
                mode = 1;
            } else {
                // It glides to the lane at up to 3 px per tick: from 148 to 131 takes 6 ticks (3 *
                // 5 + 2).
                offY = Math.max(-768, Math.min(768, laneY - posY));
            }
        } else {
            offY += 128;
            if (posY + offY >= laneY) {
                // Landing snaps onto the lane rather than passing it.
                offY = laneY - posY;
                mode = 0;
            }
        }
        switch (GameScreen.checkCollision(this)) {
            case 1:
                hurt(10);
                offX = 0;
                break;
            case 2:
                // A fall returns before the step, so the player stays at the safe point.
                fall();
                return;
            case 3:
                GameScreen.setScreen(19);
                break;
            default:
                break;
        }
        posX += offX;
        posY += offY;
        // The hurt animation shows for the first 8 of the 16 harmless ticks; otherwise it shows
        // the air animation, or running on the ground.
        int next = actionTimer > 8 ? 4 : mode != 0 ? 3 : 2;
        if (next != anim) {
            setAnim(next);
        }
        if (health <= 0) {
            GameScreen.setScreen(24);
        }
    }

    /**
     * With lives left: one less, back where it last stood, and screen 15; without: screen 24.
     */
    void fall() {
        if (lives > 0) {
            lives--;
            GameScreen.repaintNeeded = true;
            posX = safeX;
            posY = safeY;
            offY = 0;
            GameScreen.setScreen(15);
        } else {
            GameScreen.setScreen(24);
        }
    }

    /**
     * After the push out of solid tiles: landing, the pit and falling off the map, health, the
     * animation and the camera.
     */
    void finish() {
        // In a compact level, run has already done all of this.
        if (GameScreen.compactLevel) {
            return;
        }
        super.finish();
        // standing: pushed up out of the ground, or a solid tile right under either foot
        fillBounds(1, rectA);
        // The row just under the box: a bottom of 136 gives row 17, the cell that starts at y 136.
        int row = rectA[3] >> 3;
        // Checked only while not rising, with the feet inset 2 and 3 px as in collideTiles.
        if (offY >= 0 && (pushY < 0 || tileAt((rectA[0] + 2) >> 3, row) == 10 || tileAt((rectA[2] - 3) >> 3, row) == 10)) {
            offY = 0;
            mode = 0;
            safeX = posX;
            safeY = posY;
        } else if (pushY > 0) {
            // Being pushed down means a ceiling was hit, so the rise stops.
            offY = 0;
        }
        // More than 16 px below the map's pixel height also counts as a fall, since tileAt reports
        // rows there as empty.
        if ((tileHits & 1 << PIT) != 0 || posY >> 8 > GameScreen.layerPixelHeights[2] + 16) {
            fall();
        }
        if (health <= 0) {
            GameScreen.setScreen(24);
        }
        // Priority: strike, hurt, air, walk, then standing by facing (0 right, 1 left).
        int next = strike > 0 ? 5 : actionTimer > 8 ? 4 : mode != 0 ? 3 : offX != 0 ? 2 : facing;
        if (next != anim) {
            setAnim(next);
        }
        GameScreen.setCameraTarget(posX >> 8, posY >> 8);
    }

    int collisionFlags() {
        return 1 << PIT;
    }

    /**
     * Touching an enemy: health, the HUD blinks and the view shakes, then a short time without
     * harm.
     */
    void hurt(int damage) {
        // Each hit while actionTimer is 0 gives 16 ticks without harm.
        if (actionTimer == 0) {
            health -= damage;
            actionTimer = 16;
            GameScreen.hudPanel.orFlags(0x40004000);
            GameScreen.repaintNeeded = true;
            GameScreen.shaking = true;
            GameScreen.shakeCounter = 6;
        }
    }

    /**
     * Whether a strike reaches the actor: up to 16 px in front of the player.
     */
    boolean reaches(GameObject target) {
        fillBounds(1, scratchRect);
        if (facing == 1) {
            // The box grows 16 px on the facing side only; rectA and scratchRect are overwritten.
            scratchRect[0] -= 16;
        } else {
            scratchRect[2] += 16;
        }
        target.fillBounds(1, rectA);
        return GameScreen.rectsOverlap(scratchRect, rectA);
    }

    /**
     * Play goes on after screen 15.
     */
    void resume() {
        clearFlags(0x40000100);
    }
}
