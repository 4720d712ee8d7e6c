/**
 * Holds one game object: its type code, position, motion, animation state and health, plus links
 * for two lists, next/prev and nextMoving. Per-type stats come from three tables indexed by type,
 * each with 21 entries for types 0 through 20, so lookups need a non-negative type below 21. The
 * range checks group type codes into moving units and shots, damageable monsters, pickups, and the
 * types isPersistent accepts.
 */
class Entity {

  static final int TYPE_REMOVED = -10;
  static final int TYPE_NONE = -1;
  static final int TYPE_PLAYER = 0;
  static final int TYPE_MONSTER_1 = 1;
  static final int TYPE_MONSTER_2 = 2;
  static final int TYPE_MONSTER_3 = 3;
  static final int TYPE_MONSTER_4 = 4;
  static final int TYPE_SCENERY_1 = 5;
  static final int TYPE_SCENERY_2 = 6;
  static final int TYPE_SCENERY_3 = 7;
  static final int TYPE_SCENERY_4 = 8;
  static final int TYPE_SCENERY_5 = 9;
  static final int TYPE_SCENERY_6 = 10;
  static final int TYPE_WEAPON_1 = 11;
  static final int TYPE_WEAPON_2 = 12;
  static final int TYPE_WEAPON_3 = 13;
  static final int TYPE_SHIELD_1 = 14;
  static final int TYPE_SHIELD_2 = 15;
  static final int TYPE_ARMOUR_SMALL = 16;
  static final int TYPE_ARMOUR_LARGE = 17;
  static final int TYPE_HEALTH = 18;
  static final int TYPE_PLAYER_SHOT = 19;
  static final int TYPE_MONSTER_SHOT = 20;
  static final int TYPE_EXIT = 21;

  static final int LAYER_BASE = 0;
  static final int LAYER_OVERLAY = 1;
  static final int LAYER_ITEM = 2;
  static final int LAYER_UNIT = 3;

  /**
   * Pickups and scenery have a maximum health of 0, and both shot types have 40.
   */
  static final byte[] maxHealthTable = new byte[] {
    100, 40, 40, 80, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 40
  };

  /**
   * Both shot types hit for 30, far above any monster's 1 to 4.
   */
  static final byte[] attacks = new byte[] {
    2, 2, 1, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 30
  };

  /**
   * The player shot moves at 3 and the monster shot at 2, both faster than any monster's 1.
   */
  static final byte[] speeds = new byte[] {
    2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2
  };

  int type;
  Entity next;
  Entity prev;
  Entity nextMoving;

  int x;
  int y;
  int dx;
  int dy;

  int mode;
  int facing;
  int frame;
  int health;


  /**
   * Negative types such as TYPE_NONE skip the table lookup and keep health 0.
   */
  Entity(int type) {
    this.type = type;
    if (type >= TYPE_PLAYER) {
      health = maxHealth();
    }
  }

  int attack() {
    return attacks[type];
  }

  int maxHealth() {
    return maxHealthTable[type];
  }

  int speed() {
    return speeds[type];
  }

  /**
   * Unlike isPersistent, this excludes the pickups, WEAPON_1 through HEALTH.
   */
  boolean isMoving() {
    if (type >= TYPE_PLAYER && type <= TYPE_MONSTER_4) {
      return true;
    } else if (type == TYPE_PLAYER_SHOT || type == TYPE_MONSTER_SHOT) {
      return true;
    }
    return false;
  }

  boolean isDamageable() {
    // The player and the shots are excluded, so only the four monster types pass.
    return type >= TYPE_MONSTER_1 && type <= TYPE_MONSTER_4;
  }

  boolean isPickup() {
    return type >= TYPE_WEAPON_1 && type <= TYPE_HEALTH;
  }


  /**
   * frame resets only on a real change. Setting the same mode again keeps counting, and facing
   * is left untouched.
   */
  void setAction(int state) {
    if (mode != state) {
      frame = 0;
      mode = state;
    }
  }


  /**
   * Covers every type isMoving accepts plus the pickups. Scenery, the exit and the negative types
   * are excluded.
   */
  static boolean isPersistent(int type) {
    if (type >= TYPE_PLAYER && type <= TYPE_MONSTER_4) {
      return true;
    } else if (type >= TYPE_WEAPON_1 && type <= TYPE_HEALTH) {
      return true;
    } else if (type == TYPE_PLAYER_SHOT || type == TYPE_MONSTER_SHOT) {
      return true;
    }
    return false;
  }

}
