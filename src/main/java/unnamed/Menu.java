/*
 * Builds a grouped, navigable menu in two phases. The add calls queue items into vectors kept
 * sorted by group ID. build then packs them into flat int arrays: six ints per item (group ID,
 * item ID, type, state, count or minimum, maximum) and three per group (ID, start, size). select
 * makes a group current, and handleKey moves the cursor, opens and leaves submenus, changes item
 * states and reports each change through the listener's onEvent. build must run before handleKey
 * or the per-item accessors, which index records directly.
 */
package unnamed;

import java.util.Vector;

// menu of grouped items with nested submenus
public final class Menu implements GameListener
{
	public Menu(GameListener gamelisten)
	{
		groupCount = 0;
		groupPos = 0;
		cursor = 0;
		groupStart = 0;
		groupSize = 0;
		maxGroupSize = 0;
		listener = this;
		listener = gamelisten;
		reset();
	}

	/**
	 * Without a listener the menu reports to itself, and its own onEvent ignores everything, so
	 * events are dropped until setListener is called.
	 */
	public Menu()
	{
		groupCount = 0;
		groupPos = 0;
		cursor = 0;
		groupStart = 0;
		groupSize = 0;
		maxGroupSize = 0;
		listener = this;
		reset();
	}

	/**
	 * Keeps keys sorted by group ID while preserving insertion order within a group, and keeps one
	 * {id, count} pair per group in the same order, which build relies on for offsets. Slot 5 is
	 * always stored as zero. Example: with group IDs [1, 1, 2], adding to group 1 stops at i = 2
	 * and inserts there, giving [1, 1, 1, 2].
	 */
	private void insert(Object obj, int groupId, int itemId, int type,
			int currentState, int stateCount, int unused)
	{
		// Insert after the last item whose group ID is not larger
		for (int i = keys.size(); i > 0; i--)
		{
			if (((int[])keys.elementAt(i - 1))[0] <= groupId)
			{
				values.insertElementAt(obj, i);
				keys.insertElementAt(new int[] { groupId, itemId, type, currentState,
						stateCount, 0 }, i);

				// Update group metadata
				for (int j = 0; j < groups.size(); j++)
				{
					if (((int[])groups.elementAt(j))[0] == groupId)
					{
						// Group exists, increment count
						((int[])groups.elementAt(j))[1]++;
						return;
					}
					// groups is sorted, so the first larger ID marks where a new group belongs.
					if (((int[])groups.elementAt(j))[0] > groupId)
					{
						// New group ID smaller than current, insert new group here
						groups.insertElementAt(new int[] { groupId, 1 }, j);
						return;
					}
				}
				// Every stored group ID is smaller, so the new group goes last.
				groups.addElement(new int[] { groupId, 1 });
				return;
			}
		}

		// Empty list or group ID smaller than every stored one: goes first
		values.insertElementAt(obj, 0);
		keys.insertElementAt(new int[] { groupId, itemId, type, currentState,
				stateCount, 0 }, 0);
		groups.insertElementAt(new int[] { groupId, 1 }, 0);
	}

	// id of the current group
	public final int getGroupId()
	{
		// Before build there is no index and -1 is returned.
		if (groupIndex != null)
		{
			return groupIndex[groupPos * 3];
		}
		return -1;
	}

	// current state of an item in the current group
	public final int getState(int idx)
	{
		// The index is relative to the current group; for submenu items slot 3 holds the target
		// group ID.
		return records[(groupStart + idx) * 6 + 3];
	}

	// clears the pending items and groups
	public final void reset()
	{
		values = new Vector();
		keys = new Vector();
		groups = new Vector();
	}

	/**
	 * Handles one key code: 32 returns to the parent group, 2 and 1 move the cursor, 16 activates,
	 * 4 decreases and 8 increases. The reaction depends on the type in slot 2: 1 is a submenu, 0
	 * and 4 are plain, 3 cycles through slot-4 states, and 2 is clamped between slots 4 and 5.
	 */
	public final void handleKey(int keyCode)
	{
		int eventFlags = 0;
		int itemKey = 0;
		int itemValue = 0;
		int currentState = 0;

		// Back to the parent group
		if (keyCode == 32 && depth != 0)
		{
			// Restores the parent group together with the cursor saved when the submenu opened;
			// select itself sends the 0x28 event.
			select(undoIds[depth - 1], undoIndices[depth - 1]);
			depth--;
		}

		// Next item
		if (keyCode == 2 && cursor < groupSize - 1)
		{
			cursor++;
			eventFlags |= 0x20;
		}

		// Previous item
		if (keyCode == 1 && cursor > 0)
		{
			cursor--;
			eventFlags |= 0x20;
		}

		// Activate
		if (keyCode == 16)
		{
			if (records[(groupStart + cursor) * 6 + 2] == 1)
			{
				// Submenu navigation
				undoIds[depth] = getGroupId();
				undoIndices[depth] = cursor;
				depth++;
				// The submenu opens at its first item, and no event beyond select's is sent.
				select(records[(groupStart + cursor) * 6 + 3], 0);
			} else if (records[(groupStart + cursor) * 6 + 2] == 0
					|| records[(groupStart + cursor) * 6 + 2] == 4)
			{
				// Plain item
				eventFlags |= 0x1;
				itemKey = records[(groupStart + cursor) * 6];
				itemValue = records[(groupStart + cursor) * 6 + 1];
				currentState = records[(groupStart + cursor) * 6 + 3];
			} else if (records[(groupStart + cursor) * 6 + 2] == 3)
			{
				// Cycle state
				records[(groupStart + cursor) * 6 + 3] = (records[(groupStart
						+ cursor)
						* 6 + 3] + 1)
						% records[(groupStart + cursor) * 6 + 4];
				// Example: state 2 with count 3 wraps to (2 + 1) % 3 = 0. A type-3 item needs a
				// nonzero count, since the modulo divides by it.
				eventFlags |= 0x2;
				itemKey = records[(groupStart + cursor) * 6];
				itemValue = records[(groupStart + cursor) * 6 + 1];
				currentState = records[(groupStart + cursor) * 6 + 3];
			}
		}

		// Decrease
		if (keyCode == 4)
		{
			if (records[(groupStart + cursor) * 6 + 2] == 3)
			{
				// Cycle state backward
				records[(groupStart + cursor) * 6 + 3] = (records[(groupStart
						+ cursor)
						* 6 + 3]
						- 1 + records[(groupStart + cursor) * 6 + 4])
						% records[(groupStart + cursor) * 6 + 4];
				// Adding the count first keeps the result non-negative: state 0 with count 3 gives
				// (0 - 1 + 3) % 3 = 2.
				eventFlags |= 0x4;
				itemKey = records[(groupStart + cursor) * 6];
				itemValue = records[(groupStart + cursor) * 6 + 1];
				currentState = records[(groupStart + cursor) * 6 + 3];
			} else if (records[(groupStart + cursor) * 6 + 2] == 2)
			{
				// Decrement with minimum
				records[(groupStart + cursor) * 6 + 3] = Math.max(records[(groupStart + cursor) * 6 + 3] - 1, records[(groupStart + cursor) * 6 + 4]);
				// A state already at the minimum stays there, but the event still fires.
				eventFlags |= 0x4;
				itemKey = records[(groupStart + cursor) * 6];
				itemValue = records[(groupStart + cursor) * 6 + 1];
				currentState = records[(groupStart + cursor) * 6 + 3];
			}
		}

		// Increase
		if (keyCode == 8)
		{
			if (records[(groupStart + cursor) * 6 + 2] == 3)
			{
				// Cycle state forward
				records[(groupStart + cursor) * 6 + 3] = (records[(groupStart
						+ cursor)
						* 6 + 3] + 1)
						% records[(groupStart + cursor) * 6 + 4];
				eventFlags |= 0x2;
				itemKey = records[(groupStart + cursor) * 6];
				itemValue = records[(groupStart + cursor) * 6 + 1];
				currentState = records[(groupStart + cursor) * 6 + 3];
			} else if (records[(groupStart + cursor) * 6 + 2] == 2)
			{
				// Increment with maximum
				records[(groupStart + cursor) * 6 + 3] = Math.min(records[(groupStart
						+ cursor)
						* 6 + 3] + 1, records[(groupStart + cursor) * 6 + 5]);
				eventFlags |= 0x2;
				itemKey = records[(groupStart + cursor) * 6];
				itemValue = records[(groupStart + cursor) * 6 + 1];
				currentState = records[(groupStart + cursor) * 6 + 3];
			}
		}

		// Send event if any flags set
		if (eventFlags != 0)
		{
			// A key that changes nothing, such as moving past either end, sends no event.
			listener.onEvent(eventFlags, itemKey, itemValue, currentState);
		}
	}

	/**
	 * An unknown group ID leaves the menu unchanged and sends nothing. Example: selectedIndex 5 in
	 * a group of 3 sets the cursor to 2.
	 */
	public final void select(int groupId, int selectedIndex)
	{
		for (int i = 0; i < groupCount; i++)
		{
			if (groupIndex[i * 3] == groupId)
			{
				groupPos = i;
				groupSize = groupIndex[i * 3 + 2];
				groupStart = groupIndex[i * 3 + 1];
				cursor = selectedIndex;

				if (cursor >= groupSize)
				{
					cursor = groupSize - 1;
				}

				listener.onEvent(0x28, groupId, 0, 0);
			}
		}
	}

	public final void onEvent(int flags, int groupId, int itemId, int state)
	{
	}

	public final void setListener(GameListener gamelisten)
	{
		listener = gamelisten;
	}

	public final void add(Object obj, int groupId, int itemId, int type,
			int currentState, int stateCount)
	{
		insert(obj, groupId, itemId, type, currentState, stateCount, 0);
	}

	public final void add(Object obj, int groupId, int itemId, int type,
			int currentState)
	{
		insert(obj, groupId, itemId, type, currentState, 0, 0);
	}

	/**
	 * The last argument is ignored and the item is forced to type 0 with zero state and count.
	 */
	public final void add(Object obj, int groupId, int itemId, int unused)
	{
		insert(obj, groupId, itemId, 0, 0, 0, 0);
	}

	// types of the items in the current group
	public final int[] getGroupStates()
	{
		int[] data = new int[groupSize];
		for (int i = 0; i < groupSize; i++)
		{
			data[i] = records[(groupStart + i) * 6 + 2];
		}
		return data;
	}

	/**
	 * Returns a new array holding the current group's slice of items.
	 */
	public final Object[] getItems()
	{
		Object[] items = new Object[groupSize];
		System.arraycopy(this.items, groupStart, items, 0, groupSize);
		return items;
	}

	/**
	 * Gives the item ID under the cursor, or -1 before the first build.
	 */
	public final int getSelectedId()
	{
		if (records != null)
		{
			return records[(groupStart + cursor) * 6 + 1];
		}
		return -1;
	}

	public final int getStateCount(int idx)
	{
		return records[(groupStart + idx) * 6 + 4];
	}

	// packs the pending items and groups into the lookup arrays
	public final void build()
	{
		// Earlier arrays are replaced, but the pending vectors are kept, so later add calls extend
		// the same list for the next build.
		items = new Object[keys.size()];
		records = new int[keys.size() * 6];
		groupIndex = new int[groups.size() * 3];
		maxGroupSize = 0;
		
	    int currentGroupId = -1;
	    int idx = 0;
	    
	    for (int i = 0; i < keys.size(); i++)
		{
			items[i] = values.elementAt(i);
			records[i * 6] = ((int[])keys.elementAt(i))[0];
			records[i * 6 + 1] = ((int[])keys.elementAt(i))[1];
			records[i * 6 + 2] = ((int[])keys.elementAt(i))[2];
			records[i * 6 + 3] = ((int[])keys.elementAt(i))[3];
			records[i * 6 + 4] = ((int[])keys.elementAt(i))[4];
			records[i * 6 + 5] = ((int[])keys.elementAt(i))[5];
						
			// keys is sorted by group ID, so each change of ID starts a new run. Example: IDs [1,
			// 1, 2] give runs of 2 and 1, so maxGroupSize is 2.
			if (currentGroupId != records[i * 6])
			{
				currentGroupId = records[i * 6];
				if (idx > maxGroupSize)
					maxGroupSize = idx;
				idx = 0;
			}
			idx++;
		}

	    // The last run is never followed by a change, so it is checked here.
	    if (idx > maxGroupSize)
			maxGroupSize = idx;
		// Calculate group indices and offsets
		int offset = 0;
		for (int i = 0; i < groups.size(); i++)
		{
			groupIndex[i * 3] = ((int[])groups.elementAt(i))[0];
			groupIndex[i * 3 + 2] = ((int[])groups.elementAt(i))[1];
			// Running totals give each group's start: counts 2 and 1 yield offsets 0 and 2.
			groupIndex[i * 3 + 1] = offset;
			offset += groupIndex[i * 3 + 2];
		}

		groupCount = groups.size();
		// Clears the submenu history but keeps the current group and cursor.
		undoIds = new int[groupCount];
		undoIndices = new int[groupCount];
		depth = 0;
	}

	// cycles the state of every item with this id
	public final void advance(int id)
	{
		// Matches on the item ID in slot 1 across every group.
		for (int i = 0; i < items.length; i++)
		{
			if (records[i * 6 + 1] == id)
			{
				records[i * 6 + 3] = (records[i * 6 + 3] + 1)
						% records[i * 6 + 4];
			}
		}
	}

	/**
	 * Returns slot 2, the type, for every built item in group order.
	 */
	public final int[] getAllStates()
	{
		int[] data = new int[records.length / 6];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = records[i * 6 + 2];
		}
		return data;
	}

	public final int getMaxState(int idx)
	{
		return records[(groupStart + idx) * 6 + 5];
	}

	public Object[] items;
	private Vector values;
	private Vector keys;
	private Vector groups;

	private int[] records;
	/**
	 * Three ints per group: ID, start index in items, size.
	 */
	private int[] groupIndex;
	/**
	 * undoIds and undoIndices form a stack of parent group and cursor, with depth counting its
	 * entries.
	 */
	private int[] undoIds;
	private int[] undoIndices;

	private int groupCount;
	private int groupPos;
	public int cursor;
	/**
	 * Index in items of the current group's first entry, added to cursor for every record lookup.
	 */
	private int groupStart;
	int groupSize;
	int maxGroupSize;
	private GameListener listener;
	private int depth;
}
