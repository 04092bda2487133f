/*
 * Keeps up to five in-memory sound clips and plays one at a time through a single MMAPI Player.
 * load() stores a clip's bytes, MIME type and loop count in a slot. request() only records a
 * pending slot if priorities allow, and run(), which the engine gets through soundTask, starts it
 * by rewinding the existing Player or building a new one from the bytes. player, pendingSlot,
 * playingSlot and loadedSlot are shared state, changed under the object lock by every method
 * except request() and onInterrupt(). After close() no clip can be loaded or started.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable
{
	private Player player;

	/**
	 * Volatile because canPlay() reads it from request() and onInterrupt(), which run without the
	 * lock.
	 */
	private volatile boolean closed;

	private GameCanvas2 engine;

	/**
	 * Slot waiting for run() to start it, or -1 for none.
	 */
	private int pendingSlot;

	private int playingSlot;

	private int slotCount;

	private byte[][] soundData;

	private String[] mimeTypes;

	private int[] loopCounts;

	private int[] priorities;

	/**
	 * Slot whose bytes built the current Player, so run() can rewind that Player instead of
	 * creating another; -1 when there is no Player.
	 */
	private int loadedSlot;

	public MusicPlayer(GameCanvas2 engine, int slotCount)
	{
		this.engine = engine;
		this.pendingSlot = -1;
		this.playingSlot = -1;
		// Capacity is fixed at five slots, whatever slotCount is passed.
		this.slotCount = 5;
		this.soundData = new byte[5][];
		this.mimeTypes = new String[5];
		this.loopCounts = new int[5];
		this.priorities = new int[5];
		this.loadedSlot = -1;
		// Registers this object with the engine, which invokes run() to start pending clips.
		engine.soundTask = this;
	}

	private boolean canPlay()
	{
		// markPaused() is called on every check, before the closed and soundEnabled flags are
		// read.
		this.engine.markPaused();
		return !this.closed && this.engine.soundEnabled;
	}

	private boolean hasSound(int slot)
	{
		return (this.soundData[slot] != null);
	}

	public final synchronized void close()
	{
		if (!this.closed)
		{
			this.closed = true;
			unload(-1);
		}
	}

	// -1 unloads every slot
	public final synchronized void unload(int slot)
	{
		if (slot == -1)
		{
			for (int c = 0; c < this.slotCount; c++)
			{
				unload(c);
			}
		}
		else
		{
			// The Player is closed only when this slot is playing or pending; otherwise only the
			// bytes are dropped.
			if (this.playingSlot == slot || this.pendingSlot == slot)
			{
				stop();
				if (this.player != null)
				{
					this.player.close();
					this.player = null;
					this.loadedSlot = -1;
				}
			}

			this.soundData[slot] = null;
		}
	}

	public final synchronized void load(int slot, int resourceId, int loopCount, int extra)
	{
		if (this.closed)
		{
			return;
		}

		if (hasSound(slot))
		{
			unload(slot);
		}

		byte[] data = ResourceBank.getBytes(resourceId);
		// The low ten bits of the id index the format table, so ids 1 and 1025 share an entry.
		byte format = ResourceBank.resourceData[resourceId & 0x3FF];
		switch (format)
		{
			case 1:
				this.mimeTypes[slot] = "audio/x-wav";
				break;

			case 3:
				this.mimeTypes[slot] = "audio/amr";
				break;

			case 9:
				this.mimeTypes[slot] = "audio/imelody";
				break;

			default:
				this.mimeTypes[slot] = "audio/midi";
		}

		this.soundData[slot] = data;
		this.loopCounts[slot] = loopCount;
		// Every load resets the priority to 0, so with equal priorities a new request always
		// passes the checks in request().
		this.priorities[slot] = 0;
	}

	public final void onInterrupt(boolean flag)
	{
		if (!canPlay())
		{
			// When playback is not allowed, sound is stopped and soundEnabled is turned back on.
			stop();
			this.engine.soundEnabled = true;
			this.engine.markPaused();
		}
	}

	public final synchronized void stop()
	{
		if (this.playingSlot >= 0)
		{
			try
			{
				// 400 is Player.STARTED; stopping is tried only from that state, and any error is
				// ignored.
				if (this.player.getState() == 400)
				{
					this.player.stop();
				}
			}
			catch (Throwable e)
			{
			}
		}

		// The Player is discarded even when nothing was playing, so the next run() builds a fresh
		// one.
		if (this.player != null)
		{
			this.player.close();
			this.player = null;
			this.loadedSlot = -1;
		}

		this.pendingSlot = -1;
		this.playingSlot = -1;
	}

	public final void request(int slot)
	{
		if (canPlay() && hasSound(slot) && (this.pendingSlot < 0 || this.priorities[this.pendingSlot] <= this.priorities[slot]))
		{
			Player current = this.player;
			// A playing clip is replaced only if nothing is running or the new slot's priority is
			// at least the playing one's.
			if (this.playingSlot < 0 || current == null || current.getState() != 400 || this.priorities[slot] >= this.priorities[this.playingSlot])
			{
				this.pendingSlot = slot;
			}
		}
	}

	@Override
	public final synchronized void run()
	{
		if (!canPlay())
		{
			return;
		}

		int slot = this.pendingSlot;
		if (slot < 0)
		{
			return;
		}

		if (this.playingSlot >= 0)
		{
			stop();
		}

		// A Player built for another slot cannot be reused and is closed.
		if (this.loadedSlot != slot && this.player != null)
		{
			this.player.close();
			this.player = null;
			this.loadedSlot = -1;
		}

		// Cleared before creation is tried, so a failed creation drops the request rather than
		// retrying.
		this.pendingSlot = -1;
		// State 0 is Player.CLOSED; any other state means the Player can be rewound and restarted.
		if (this.player != null && this.player.getState() != 0)
		{
			try
			{
				this.player.setMediaTime(0L);
			}
			catch (Throwable e)
			{
			}
		}
		else
		{
			try
			{
				this.player = null;
				this.player = Manager.createPlayer(new ByteArrayInputStream(this.soundData[slot]), this.mimeTypes[slot]);
				this.loadedSlot = slot;
				this.player.realize();
				this.player.prefetch();
			}
			catch (Throwable e)
			{
				return;
			}
		}

		try
		{
			this.player.setLoopCount(this.loopCounts[slot]);
		}
		catch (Throwable e)
		{
		}

		try
		{
			VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
			if (control != null)
			{
				// Volume is fixed at 60 on the 0 to 100 scale.
				control.setLevel(60);
			}

			this.player.start();
			// Set only after start() succeeds, so a failed start leaves no slot marked as playing.
			this.playingSlot = slot;
		}
		catch (Throwable e)
		{
		}
	}
}
