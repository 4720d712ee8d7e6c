/**
 * type indexes the three tables below, which have entries only for types 0–20.
 */
class Entity {

  static final int SENTINEL_NEG10 = -10;
  static final int NONE_TYPE = -1;
  static final int TYPE_EMPTY = 0;
  static final int TYPE_FLOOR = 1;
  static final int TYPE_WALL_A = 2;
  static final int TYPE_WALL_B = 3;
  static final int TYPE_DOOR = 4;
  static final int TYPE_WINDOW = 5;
  static final int TYPE_STAIRS = 6;
  static final int TYPE_WATER = 7;
  static final int TYPE_GRASS = 8;
  static final int TYPE_SAND = 9;
  static final int TYPE_ROCK = 10;
  static final int TYPE_TREE = 11;
  static final int TYPE_BRIDGE = 12;
  static final int TYPE_FENCE = 13;
  static final int TYPE_CHEST = 14;
  static final int TYPE_PILLAR = 15;
  static final int TYPE_ALTAR = 16;
  static final int TYPE_STATUE = 17;
  static final int TYPE_HAZARD_A = 18;
  static final int TYPE_HAZARD_B = 19;
  static final int TYPE_PORTAL = 20;
  static final int TYPE_EXIT = 21;

  static final int LAYER_BASE = 0;
  static final int LAYER_OVERLAY = 1;
  static final int LAYER_ITEM = 2;
  static final int LAYER_UNIT = 3;

  /**
   * Every value must fit a signed byte (at most 127).
   */
  static final byte[] maxHealthTable = new byte[] {
    100, 40, 40, 80, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 40
  };

  static final byte[] weights = new byte[] {
    2, 2, 1, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 30, 30
  };

  static final byte[] priorities = new byte[] {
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
   * Negative types such as NONE_TYPE skip the table lookup and keep health 0.
   */
  Entity(int type) {
    this.type = type;
    if (type >= TYPE_EMPTY) {
      health = maxHealth();
    }
  }

  int attack() {
    return weights[type];
  }

  int maxHealth() {
    return maxHealthTable[type];
  }

  int speed() {
    return priorities[type];
  }

  /**
   * Unlike isPersistent, this excludes TREE through HAZARD_A.
   */
  boolean isMoving() {
    if (type >= TYPE_EMPTY && type <= TYPE_DOOR) {
      return true;
    } else if (type == TYPE_HAZARD_B || type == TYPE_PORTAL) {
      return true;
    }
    return false;
  }

  boolean isDamageable() {
    return type >= TYPE_FLOOR && type <= TYPE_DOOR;
  }

  /**
   * Covers types 11–18.
   */
  boolean isSolid() {
    return type >= TYPE_TREE && type <= TYPE_HAZARD_A;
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


  static boolean isPersistent(int type) {
    if (type >= TYPE_EMPTY && type <= TYPE_DOOR) {
      return true;
    } else if (type >= TYPE_TREE && type <= TYPE_HAZARD_A) {
      return true;
    } else if (type == TYPE_HAZARD_B || type == TYPE_PORTAL) {
      return true;
    }
    return false;
  }

}
