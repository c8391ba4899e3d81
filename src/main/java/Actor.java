import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * The game's actor: the player, enemies, triggers, thrown shots and scripted actors. Positions are
 * world pixels of the feet (bottom centre), y down; boxes are {left, top, right, bottom}. The
 * player reads the keys himself; enemies walk to the player, strike or throw; a trigger starts its
 * script when the player first touches it. The animation id is the action, stepped as it is drawn.
 */
public class Actor {
    // Record types (level entry #0, v[0]); shots are made by throwers only.
    private static final int PLAYER = 0, ENEMY = 1, TRIGGER = 2, SHOT = 3;
    // Actions (= animation ids) of the player and enemies. A shot's actions are its phases 0-3.
    private static final int IDLE = 0, WALK = 2, JUMP = 7, HURT = 20, DEATH = 21, ATTACK = 30,
            THROW = 31, GUARD = 101;
    // Key masks: left, right, up, down, fire.
    private static final int LEFT = 4112, RIGHT = 8256, UP = 16388, DOWN = 33024, FIRE = 65568;

    public static int tickCount;
    public static boolean running;
    public static int spawnCount;
    public static Actor spare;
    public static Actor projectileOwner;
    // Record type -> sprite set: player sheet, enemy sheet, item icons (never drawn); others none.
    public static int[] typeToSprite = {0, 7, 17};
    // Zeroed by startScript; nothing else counts it.
    public static int frameDone;
    // The camera, the HUD and the resets read or clear these; no actor of this game sets them.
    public static Actor focus;
    public static boolean centerCamera;
    public static boolean hintVisible;
    // A one-frame hit spark in world pixels.
    public static boolean effectActive;
    public static int effectX, effectY, effectWidth, effectHeight;
    // The level-up flash.
    public static boolean flashing;
    public static int flashTimer;
    // Cleared at a level restart; no actor of this game shakes.
    public static int shakeX, shakeY, shakeTimer;

    private static final Random random = new Random();
    // Shared sprite set 6 (shots); the last player, whose progress a rebuilt player takes over;
    // a shot waiting to join the pool; a fire press made during an attack or a hurt.
    private static Sprite shared;
    private static Actor hero;
    private static Actor pending;
    private static boolean queuedAttack;

    public int posX, posY, velocityX, velocityY, accelX, accelY;
    public boolean onGround;
    // 0 faces right, 1 faces left (the flip flag it is drawn with); facingLeft follows it.
    public int direction;
    public boolean facingLeft, flipped;
    public int angle, baseAngle, drawAngle;
    public int width, height;
    public int[] bodyBox = new int[4], attackBox = new int[4], extentBox = new int[4];
    public int focusMode;
    public Sprite sprite;
    public int depth, z, layer, fadeLayer;
    public boolean showsHealthBar;
    // animState is the aframe of the action being shown.
    public int action, animState, lifetime;
    public boolean active;
    public int type, kind, category, variant, id, slot, flags, scriptKey;
    public boolean scripted;
    public Actor linkedActor, childActor;
    public int hitPoints, maxHp, mp, maxMp, minAttack, maxAttack, defense, agility, hitRate, dodgeRate;
    public int baseAttack, baseDefense, baseAgility, baseLuck, kills;
    // An enemy's experience and gold are what it gives when killed.
    public int level, experience, nextExperience, gold;
    public int strength, vitality, dexterity, intellect, freePoints;
    public int[] statPoints = new int[4];
    public boolean levelCapped = true, doubleExp;

    private int tick, cooldown, script, goalX = -1;

    public Actor() {
    }

    /** rec: type, category, x, y, id, kind, flags, hit points (0 = default), script id. */
    public Actor(short[] rec) {
        type = rec[0];
        category = rec[1];
        posX = rec[2];
        posY = rec[3];
        id = rec[4];
        kind = rec[5];
        flags = rec[6] & 0xFFFF;
        active = (flags & 1) != 0;
        script = rec[8];
        if (type < typeToSprite.length && typeToSprite[type] >= 0) {
            sprite = GameCanvas.getSprite(typeToSprite[type]);
        }
        width = type == ENEMY ? 32 : 24;
        height = type == PLAYER ? 48 : type == ENEMY ? 40 : 240;
        if (category == 0) {
            GameCanvas.player = this;
            // The player is the camera's focus until the level starts (state 11 clears it).
            GameCanvas.setFocusTarget(this);
            running = true;
            if (hero != null) {
                takeOver(hero);
            } else {
                // A new player starts with the weapon and armour that character.dat names.
                GameCanvas.initSlots(GameCanvas.characterData[0]);
                resetStats();
            }
            hero = this;
        } else if (type == ENEMY) {
            maxHp = hitPoints = rec[7] != 0 ? rec[7] : 60;
            minAttack = 8;
            maxAttack = 12;
            defense = 2;
            experience = 40;
            gold = 25;
        }
        updateBoxes();
    }

    // A level restart rebuilds the player: he keeps his progress, with full HP and MP.
    private void takeOver(Actor h) {
        level = h.level;
        experience = h.experience;
        nextExperience = h.nextExperience;
        hitPoints = maxHp = h.maxHp;
        mp = maxMp = h.maxMp;
        baseAttack = h.baseAttack;
        baseDefense = h.baseDefense;
        baseAgility = h.baseAgility;
        baseLuck = h.baseLuck;
        minAttack = h.minAttack;
        maxAttack = h.maxAttack;
        defense = h.defense;
        agility = h.agility;
        hitRate = h.hitRate;
        dodgeRate = h.dodgeRate;
        gold = h.gold;
        kills = h.kills;
        strength = h.strength;
        vitality = h.vitality;
        dexterity = h.dexterity;
        intellect = h.intellect;
        freePoints = h.freePoints;
        statPoints = h.statPoints;
        levelCapped = h.levelCapped;
        doubleExp = h.doubleExp;
    }

    /** New-game figures of a level-1 player. */
    public void resetStats() {
        level = 1;
        experience = gold = kills = freePoints = 0;
        nextExperience = 100;
        hitPoints = maxHp = 100;
        mp = maxMp = 50;
        baseAttack = 10;
        baseDefense = 3;
        baseAgility = baseLuck = 5;
        strength = vitality = dexterity = intellect = 5;
        hitRate = 90;
        dodgeRate = 5;
        statPoints = new int[4];
        refreshStats();
    }

    /** Attack and defence from the bases, attributes, level, weapon (slot 0) and armour. */
    public void refreshStats() {
        minAttack = baseAttack + strength + 2 * level;
        maxAttack = minAttack + 5;
        defense = baseDefense + level;
        agility = baseAgility + dexterity;
        Item[] eq = GameCanvas.bagItems;
        if (eq != null) {
            Item w = eq[0];
            Item a = eq[GameCanvas.armourSlot];
            if (w != null && w.getId() >= 0) {
                minAttack += w.getMinValue();
                maxAttack += w.getMaxValue();
            }
            if (a != null && a.getId() >= 0) {
                defense += a.getDefense();
            }
        }
    }

    public void update() {
        if (type == TRIGGER) {
            if (script > 0 && intersects(bodyBox, GameCanvas.player.bodyBox)) {
                int i = GameCanvas.findScriptIndex(script);
                script = 0;
                if (i >= 0) {
                    GameCanvas.startScript(i);
                }
            }
            return;
        }
        if (type == SHOT) {
            // In flight GameCanvas moves it; it fades out of range and bursts (phase 3) on a wall.
            if (action == 0) {
                if (--lifetime <= 0) {
                    active = false;
                } else if (!open(posX, posY - (height >> 1))) {
                    setAction(3);
                }
            }
            return;
        }
        boolean isPlayer = this == GameCanvas.player;
        if (hitPoints <= 0 && (isPlayer || type == ENEMY)) {
            // An enemy killed while throwing is set back to action 0 when its volley ends.
            pose(DEATH);
            velocityX = 0;
            move();
            if (isFinished()) {
                if (!isPlayer) {
                    GameCanvas.removeActor(this);
                } else if (running) {
                    running = false;
                    GameCanvas.setState(14);
                }
            }
            return;
        }
        if (goalX >= 0) {
            int d = goalX - posX;
            velocityX = d > 3 ? 3 : d < -3 ? -3 : d;
            if (d != 0) {
                face(d < 0);
            } else {
                goalX = -1;
            }
        } else if (isPlayer) {
            control();
        } else if (!scripted) {
            think();
        }
        move();
        if (action == IDLE || action == WALK || action == JUMP) {
            pose(!onGround ? JUMP : velocityX != 0 ? WALK : IDLE);
        }
        updateBoxes();
        if (action == ATTACK && animState == 1) {
            if (isPlayer) {
                for (int i = 0; i < GameCanvas.actorCount; i++) {
                    Actor a = GameCanvas.actorPool[i];
                    if (a != null && a.type == ENEMY && a.active && intersects(attackBox, a.bodyBox)) {
                        a.receiveHit(4, direction == 1 ? -8 : 8, 0, this);
                    }
                }
            } else if (intersects(attackBox, GameCanvas.player.bodyBox)) {
                GameCanvas.player.receiveHit(4, direction == 1 ? -8 : 8, 0, this);
            }
        }
        if (isPlayer) {
            while (experience >= nextExperience && !(levelCapped && level >= 10)) {
                experience -= nextExperience;
                gainLevel();
            }
        }
    }

    // The player's keys: walk, jump, guard (held down) and attack.
    private void control() {
        velocityX = 0;
        if (action == ATTACK || action == HURT) {
            if (GameCanvas.isKeyDown(FIRE)) {
                queuedAttack = true;
            }
            if (!isFinished()) {
                return;
            }
            setAction(IDLE);
        }
        int dir = GameCanvas.isKeyHeld(LEFT) ? -1 : GameCanvas.isKeyHeld(RIGHT) ? 1 : 0;
        if (dir != 0) {
            face(dir < 0);
        }
        if (GameCanvas.isKeyDown(FIRE) || queuedAttack) {
            queuedAttack = false;
            setAction(ATTACK);
        } else if (onGround && GameCanvas.isKeyHeld(DOWN)) {
            pose(GUARD);
        } else {
            if (action == GUARD) {
                setAction(IDLE);
            }
            velocityX = dir * 4;
            if (onGround && GameCanvas.isKeyDown(UP)) {
                velocityY = -14;
                onGround = false;
            }
        }
    }

    // An enemy walks to a player within 240 px, strikes him when close, throws from afar.
    private void think() {
        Actor p = GameCanvas.player;
        velocityX = 0;
        if (cooldown > 0) {
            cooldown--;
        }
        // A thrower holds its pose until GameCanvas ends the volley with setAction(0).
        if (action == THROW) {
            return;
        }
        if (action == ATTACK || action == HURT) {
            if (!isFinished()) {
                return;
            }
            setAction(IDLE);
        }
        int dx = p.posX - posX;
        int ax = dx < 0 ? -dx : dx;
        if (p.hitPoints <= 0 || ax > 240) {
            return;
        }
        face(dx < 0);
        if (ax < 40) {
            if (cooldown == 0) {
                setAction(ATTACK);
                cooldown = 25;
            }
        } else if (ax > 100 && cooldown == 0 && GameCanvas.projectiles == null && onGround) {
            throwShot();
            cooldown = 60;
        } else {
            velocityX = dx < 0 ? -2 : 2;
        }
    }

    // Starts a one-shot volley. Angle 90 keeps the path level (the sin table is cosine-phased, and
    // cos(90) is not 0); the shot joins the pool at flushUpdates so that it is updated.
    private void throwShot() {
        Actor s = new Actor();
        s.type = SHOT;
        s.sprite = shared;
        s.width = s.height = 16;
        s.posX = posX;
        s.posY = posY - 16;
        s.direction = direction;
        s.velocityX = direction == 1 ? -6 : 6;
        s.lifetime = 60;
        s.activate();
        s.updateBoxes();
        projectileOwner = this;
        GameCanvas.projectiles = new Actor[] {s};
        GameCanvas.projectileStartX = new int[] {s.posX};
        GameCanvas.projectileStartY = new int[] {s.posY};
        GameCanvas.projectileAngles = new int[] {90};
        pending = s;
        setAction(THROW);
    }

    private void face(boolean left) {
        facingLeft = left;
        direction = left ? 1 : 0;
    }

    private static boolean open(int x, int y) {
        return x >= 0 && GameCanvas.isPassable(x, y);
    }

    // Horizontal step if the leading edge is open, then falling and landing on a tile top.
    private void move() {
        if (velocityX != 0) {
            int e = posX + velocityX + (velocityX > 0 ? width >> 1 : -(width >> 1));
            if (open(e, posY - 1) && open(e, posY - (height >> 1)) && open(e, posY - height + 1)) {
                posX += velocityX;
            } else {
                velocityX = 0;
            }
        }
        if (onGround && open(posX, posY)) {
            onGround = false;
        }
        if (!onGround) {
            if (velocityY < 12) {
                velocityY += 2;
            }
            int ny = posY + velocityY;
            if (velocityY > 0 && !open(posX, ny)) {
                posY = ny - ny % 24;
                velocityY = 0;
                onGround = true;
            } else if (velocityY < 0 && !open(posX, ny - height)) {
                velocityY = 0;
            } else {
                posY = ny;
            }
        }
    }

    /** Re-tests the ground under the feet of an actor in the air. */
    public void updateAirState() {
        onGround = velocityY >= 0 && !open(posX, posY);
        if (onGround) {
            velocityY = 0;
        }
    }

    public void updateBoxes() {
        int h = width >> 1;
        box(bodyBox, posX - h, posY - height, posX + h, posY);
        box(extentBox, posX - h, posY - height, posX + h, posY);
        if (type == SHOT ? action == 1 || action == 2 : action == ATTACK && animState == 1) {
            // A shot bursting on the player hits with its body; a strike reaches 28 px ahead.
            int reach = type == SHOT ? h : h + 28;
            box(attackBox, direction == 1 ? posX - reach : posX - h, posY - height,
                    direction == 1 ? posX + h : posX + reach, posY);
        } else {
            box(attackBox, posX, posY, posX, posY);
        }
    }

    private static void box(int[] b, int l, int t, int r, int bt) {
        b[0] = l;
        b[1] = t;
        b[2] = r;
        b[3] = bt;
    }

    public static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** After a script moved or turned the actor. */
    public void refresh() {
        updateBoxes();
    }

    /** A script sends the actor walking to x. */
    public void setTarget(int x, int y) {
        goalX = x;
    }

    /**
     * A hit from the attacker: its attack range less the defence (at least 1). Mask bit 16 (hit in a
     * special action) doubles it; a guard stops it unless bit 32 (a piercing shot) is set. A hurt or
     * dead actor is not hit again. A killed enemy gives the attacker its experience and gold.
     */
    public void receiveHit(int mask, int pushX, int pushY, Actor from) {
        if (hitPoints <= 0 || action == HURT || action == GUARD && (mask & 32) == 0) {
            return;
        }
        int spread = from.maxAttack - from.minAttack;
        int d = from.minAttack + (spread > 0 ? random.nextInt(spread + 1) : 0) - defense;
        if ((mask & 16) != 0) {
            d *= 2;
        }
        hitPoints -= d < 1 ? 1 : d;
        if (pushX != 0 && open(posX + pushX, posY - 1)) {
            posX += pushX;
        }
        effectX = posX - 6;
        effectY = posY - (height >> 1) - 6;
        effectWidth = effectHeight = 12;
        effectActive = true;
        if (hitPoints > 0) {
            setAction(HURT);
            return;
        }
        hitPoints = 0;
        setAction(DEATH);
        if (this != GameCanvas.player) {
            from.experience += from.doubleExp ? experience * 2 : experience;
            from.gold += gold;
            from.kills++;
        }
    }

    /** The player's attack: a shot taking him while he attacks hits double. */
    public static boolean isSpecialAction(int a) {
        return a == ATTACK;
    }

    /** Phase 2 (a burst) goes through a guard. */
    public boolean isPiercing() {
        return action == 2;
    }

    public void revive() {
        hitPoints = maxHp;
        mp = maxMp;
        setAction(IDLE);
        running = true;
        GameCanvas.setState(10);
    }

    public void gainLevel() {
        if (levelCapped && level >= 10) {
            return;
        }
        level++;
        freePoints += 3;
        maxHp += 20;
        maxMp += 10;
        hitPoints = maxHp;
        mp = maxMp;
        nextExperience = level * 100;
        flashing = true;
        flashTimer = 4;
        refreshStats();
    }

    public void setAction(int a) {
        action = a;
        animState = tick = 0;
    }

    private void pose(int a) {
        if (action != a) {
            setAction(a);
        }
    }

    public void resetAnimation() {
        animState = tick = 0;
    }

    public void setFrame(int f) {
        animState = f;
        tick = 0;
    }

    /** A one-shot action has shown its last aframe. */
    public boolean isFinished() {
        return sprite == null || animState >= sprite.getFrameCount(action);
    }

    public void activate() {
        active = true;
        flags |= 1;
    }

    public boolean isActive() {
        return active;
    }

    public void dispose() {
        sprite = null;
        linkedActor = childActor = null;
    }

    /** Builds an actor of the given kind and id here for a script, left in spare. */
    public void spawn(int k, short spawnId, int dx, int life) {
        Actor a = new Actor();
        a.kind = k;
        a.id = spawnId;
        a.posX = posX + dx;
        a.posY = posY;
        a.lifetime = life;
        a.sprite = sprite;
        a.updateBoxes();
        spawnCount++;
        spare = a;
    }

    /** Draws at the camera; triggers are not drawn, and shots only through drawOverlay. */
    public void draw() {
        if (type != TRIGGER && type != SHOT) {
            draw(GameCanvas.cameraX, GameCanvas.cameraY);
        }
    }

    /** Draws the current aframe with the view origin at vx,vy and steps the animation a tick. */
    public void draw(int vx, int vy) {
        if (sprite == null) {
            return;
        }
        int n = sprite.getFrameCount(action);
        sprite.drawFrame(GameCanvas.graphics, action, animState < n ? animState : n - 1, posX - vx,
                posY - vy, direction & 1, 0, 0);
        if (animState < n && ++tick >= sprite.frameDuration(action, animState)) {
            tick = 0;
            boolean once = type == SHOT ? action != 0 : action == ATTACK || action == HURT || action == DEATH;
            if (++animState >= n && !once) {
                animState = 0;
            }
        }
    }

    public void drawOverlay(int vx, int vy) {
        draw(vx, vy);
    }

    /** The level-up flash and the hit spark. */
    public static void drawEffects() {
        Graphics g = GameCanvas.graphics;
        if (flashing) {
            flashing = --flashTimer > 0;
            if ((flashTimer & 1) != 0) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, 320, 240);
            }
        }
        if (effectActive) {
            effectActive = false;
            g.setColor(0xffff80);
            g.fillRect(effectX - GameCanvas.cameraX, effectY - GameCanvas.cameraY, effectWidth, effectHeight);
        }
    }

    public int getHp() {
        return hitPoints;
    }

    public int getMaxHp() {
        return maxHp;
    }

    public int getMp() {
        return mp;
    }

    public int getMaxMp() {
        return maxMp;
    }

    public void addMaxHp(int n) {
        maxHp += n;
    }

    public void addMaxMp(int n) {
        maxMp += n;
    }

    /** Heals up to the maximum; the HUD bar catches up over the amount healed. */
    public void restoreHp(int n) {
        n = Math.min(n, maxHp - hitPoints);
        hitPoints += n;
        GameCanvas.hpCatchUp = n;
    }

    public void restoreMp(int n) {
        n = Math.min(n, maxMp - mp);
        mp += n;
        GameCanvas.mpCatchUp = n;
    }

    public int getMinAttack() {
        return minAttack;
    }

    public int getMaxAttack() {
        return maxAttack;
    }

    public int getDefense() {
        return defense;
    }

    public int getAgility() {
        return agility;
    }

    public int getStrength() {
        return strength;
    }

    /** The attribute cap the strength bar is drawn against. */
    public int getMaxStrength() {
        return 99;
    }

    public int getLevel() {
        return level;
    }

    public int getGold() {
        return gold;
    }

    public void addGold(int n) {
        gold += n;
    }

    public void addStrength(int n) {
        strength += n;
    }

    public void addVitality(int n) {
        vitality += n;
    }

    public void addDexterity(int n) {
        dexterity += n;
    }

    public void addIntellect(int n) {
        intellect += n;
    }

    public int getFreePoints() {
        return freePoints;
    }

    public void addFreePoints(int n) {
        freePoints += n;
    }

    /** Loads shared sprite set 6 (shots) while /3 is open. */
    public static void loadShared() {
        shared = GameCanvas.loadSprite(6);
    }

    public static void releaseAll() {
        shared = null;
        hero = null;
        pending = null;
    }

    /** Clears the registry before the actors are rebuilt. */
    public static void resetRegistry() {
        spare = null;
        pending = null;
    }

    /** Joins a shot thrown during the update loop to the pool. */
    public static void flushUpdates() {
        if (pending != null) {
            GameCanvas.addActor(pending);
            pending = null;
        }
    }

    /** Drops the key-derived state (a buffered attack). */
    public static void resetActors() {
        queuedAttack = false;
    }

    public static void resetStatics() {
        tickCount = spawnCount = frameDone = 0;
        spare = projectileOwner = focus = pending = null;
        centerCamera = hintVisible = effectActive = flashing = queuedAttack = false;
        effectX = effectY = effectWidth = effectHeight = flashTimer = 0;
        shakeX = shakeY = shakeTimer = 0;
    }
}
