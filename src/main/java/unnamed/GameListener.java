package unnamed;

/**
 * Receives menu events: flags 0x20 cursor moved, 0x1 activated, 0x2 increased, 0x4 decreased, 0x28
 * group changed; the group, the item and its state.
 */
public interface GameListener {
   void onEvent(int flags, int groupId, int itemId, int state);
}
