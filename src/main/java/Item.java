/**
 * One item: a row of items.dat (GameCanvas.itemCatalogue), a shop entry or a bag cell
 * (GameCanvas.bagItems), with its forge state. items.dat columns, every cell a String:
 * 0 name, 1 type (1 weapon, 2 armour, 3 accessory, 4 consumable, 5 material), 2 min attack,
 * 3 max attack, 4 defence, 5 first bonus, 6 second bonus, 7 defence bonus, 8 HP restore %,
 * 9 MP restore %, 10 price, 11 description, 12-17 three attribute pairs (kind, value; kind -1 = none).
 */
final class Item {
    /** Set by the paid forge offer: the next forge succeeds. applyForge clears it. */
    public static boolean guaranteedSuccess;
    /** Three (kind, value) pairs, kind < 0 unused; kinds 0-2 weapon, 3-5 armour. The save writes all 6. */
    public int[] attributes = {-1, 0, -1, 0, -1, 0};
    /** Forge recipes 0-5 (= attribute kinds) open for this item; set by refreshForgeOptions. */
    public boolean[] forgeOptions = new boolean[6];
    /** 0 id, 1 forge level, 2-11 items.dat columns 1-10 (type .. price). */
    private final int[] v = new int[12];
    private String name, description;
    private boolean equipped;

    public Item() {
    }

    /** A deep copy, so forging a bag item leaves the catalogue and the shop alone. */
    public Item(Item o) {
        System.arraycopy(o.v, 0, v, 0, v.length);
        System.arraycopy(o.attributes, 0, attributes, 0, 6);
        System.arraycopy(o.forgeOptions, 0, forgeOptions, 0, 6);
        name = o.name;
        description = o.description;
        equipped = o.equipped;
    }

    public void load(String[] row) {
        name = row[0];
        description = row[11];
        for (int i = 1; i <= 10; i++) {
            v[i + 1] = Integer.parseInt(row[i]);
        }
        for (int i = 0; i < 6; i++) {
            attributes[i] = Integer.parseInt(row[12 + i]);
        }
    }

    /** Clears the attributes, the equipped flag and the forge options; id and forge level stay. */
    public void reset() {
        for (int i = 0; i < 6; i++) {
            attributes[i] = (i & 1) == 0 ? -1 : 0;
            forgeOptions[i] = false;
        }
        equipped = false;
    }

    public int getId() { return v[0]; }
    public void setId(int id) { v[0] = id; }
    public int getForgeLevel() { return v[1]; }
    public void setForgeLevel(int level) { v[1] = level; }
    public int getType() { return v[2]; }
    public int getMinValue() { return v[3]; }
    public int getMaxValue() { return v[4]; }
    public int getDefense() { return v[5]; }
    public int getFirstBonus() { return v[6]; }
    public int getSecondBonus() { return v[7]; }
    public int getDefenseBonus() { return v[8]; }
    public int getHpPercent() { return v[9]; }
    public int getMpPercent() { return v[10]; }
    public int getPrice() { return v[11]; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public boolean isEquipped() { return equipped; }
    public void setEquipped(boolean on) { equipped = on; }

    /** Restores attribute pair p from the save: kv = {kind, value}. */
    public void setAttribute(int p, int[] kv) {
        attributes[2 * p] = kv[0];
        attributes[2 * p + 1] = kv[1];
    }

    /** Recipes of the item's group (weapon 0-2, armour 3-5) unlock one by one with the forge level. */
    public void refreshForgeOptions() {
        for (int i = 0; i < 6; i++) {
            forgeOptions[i] = i / 3 == getType() - 1 && i % 3 <= getForgeLevel();
        }
    }

    /** A won forge: raises attribute kind by 5, or puts it in the first free pair. */
    public void applyForge(int kind) {
        guaranteedSuccess = false;
        int free = -1;
        for (int i = 4; i >= 0; i -= 2) {
            if (attributes[i] == kind) {
                attributes[i + 1] += 5;
                return;
            }
            if (attributes[i] < 0) {
                free = i;
            }
        }
        if (free >= 0) {
            attributes[free] = kind;
            attributes[free + 1] = 5;
        }
    }

    /** Percent: 80 at forge level 0, 20 less each level; 100 while guaranteedSuccess. */
    public int getForgeSuccessRate() {
        return guaranteedSuccess ? 100 : 80 - 20 * getForgeLevel();
    }

    /** Gold for one attempt: 100 a level, from 100 at level 0. */
    public int getForgeCost() {
        return 100 * (getForgeLevel() + 1);
    }

    /** The value text that follows an attribute's label, e.g. "+5". */
    public static String formatAttribute(int kind, int value) {
        return "+" + value;
    }
}
