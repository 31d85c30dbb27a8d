/*
 * Plays numbered MIDI and WAV resources through Mobile Media players and triggers vibration and
 * backlight flashes, all from static state. The constructor must run first, because it allocates
 * the tables, loads saved settings and stores the instance used as the playback Runnable.
 * queuePlay records one request and starts a thread on run, which stops and releases the players
 * tracked in effectSlot and musicSlot, then creates, prefetches and starts the requested one. The
 * sound and vibration switches persist as records 1 and 2 of the GameEffect record store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundEffects implements Runnable
{
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    private static boolean flashEnabled = false;
    private static Player[] players;
    private static int musicSlot = -1;
    private static int effectSlot = -1;
    /**
     * These fields pass a single pending request from queuePlay to run; busy stays true from
     * queuePlay until run has copied them.
     */
    private static int pendingIndex;
    private static boolean loopEnabled;
    /**
     * Per-slot type: 0 for MIDI and 1 for WAV. It also decides whether run tracks the slot in
     * effectSlot (type 0) or in musicSlot (type 1).
     */
    private static byte[] slotTypes;
    private static boolean busy = false;
    private static SoundEffects instance;
    private static Display display;

    protected SoundEffects(short slotCount, Display display)
    {
        // The tables are allocated before loadSettings because setSoundEnabled(false) calls
        // stopAll, which walks players and reads slotTypes.
        players = new Player[slotCount];
        SoundEffects.display = display;
        slotTypes = new byte[slotCount];
        loadSettings();
        instance = this;
    }

    // Type 0 loads "/<i>.mid", type 1 loads "/<i>.wav".
    public static final void createPlayer(int i, byte type)
    {
        // Any failure to open the resource or create the player is swallowed and leaves players[i]
        // as it was.
        try
        {
            switch (type)
            {
                case 0:
                    players[i] = Manager.createPlayer(GameMidlet.openResource(instance.getClass(), new StringBuffer("/").append(i).append(".mid").toString()), "audio/midi");
                    break;
                case 1:
                    players[i] = Manager.createPlayer(GameMidlet.openResource(instance.getClass(), new StringBuffer("/").append(i).append(".wav").toString()), "audio/x-wav");
            }
        }
        catch (Exception localException)
        {
        }
    }

    private static void stopPlayer(Player player) throws Exception
    {
        if ((player != null) && (player.getState() != Player.CLOSED))
            player.stop();
    }

    private static void releasePlayer(Player player) throws Exception
    {
        if ((player != null) && (player.getState() != Player.CLOSED))
            player.deallocate();
    }

    public static final synchronized void play(int i, boolean loop)
    {
        // Always queues as type 0, the MIDI resource.
        if (soundEnabled)
            queuePlay(i, loop, (byte)0);
    }

    // Waits for the previous request to be taken, then plays on a new thread.
    public static final synchronized void queuePlay(int i, boolean loop, byte type)
    {
        if (soundEnabled)
        {
            try
            {
                // The class lock is held while sleeping, so other synchronized static calls wait
                // too; busy is cleared by the run thread, which locks the instance instead.
                while (busy)
                    Thread.sleep(100L);
                busy = true;
                loopEnabled = loop;
                pendingIndex = i;
                slotTypes[i] = type;
                new Thread(instance).start();
            }
            catch (Exception localException)
            {
            }
        }
    }

    // Not synchronized: run() calls it while queuePlay may hold the class lock waiting on busy.
    public static final void stopSlot(int i)
    {
        try
        {
            // A slot is stopped only if it is the one currently tracked for its type.
            switch (slotTypes[i])
            {
                case 0:
                    if (effectSlot == i)
                        stopPlayer(players[effectSlot]);
                    break;
                case 1:
                    if (musicSlot == i)
                        stopPlayer(players[musicSlot]);
                    break;
            }
        }
        catch (Exception localException)
        {
        }
    }

    public static final void stopAll()
    {
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
                stopSlot(i);
        }
    }

    public static final void vibrate()
    {
        try
        {
            if (vibrationEnabled)
                display.vibrate(500);
        }
        catch (Exception localException)
        {
        }
    }

    public static final void flashBacklight()
    {
        if (flashEnabled)
            display.flashBacklight(10000);
    }

    private static void loadSettings()
    {
        // Reading back through the setters writes the same values to the store again, and stops
        // all players when sound is off.
        if (RecordStoreUtil.recordStoreExists("GameEffect"))
        {
            byte[] soundRecord = RecordStoreUtil.readRecord("GameEffect", 1);
            byte[] vibrationRecord = RecordStoreUtil.readRecord("GameEffect", 2);
            setSoundEnabled(soundRecord[0] != 0);
            setVibrationEnabled(vibrationRecord[0] != 0);
        }
        else
        {
            // A fresh store gets two one-byte records set to 1, matching the on defaults of
            // soundEnabled and vibrationEnabled.
            RecordStoreUtil.createRecordStore("GameEffect");
            RecordStoreUtil.addRecord2("GameEffect", new byte[] { 1 });
            RecordStoreUtil.addRecord2("GameEffect", new byte[] { 1 });
        }
    }

    public static final void setFlashEnabled(boolean enabled)
    {
        flashEnabled = enabled;
    }

    public static final boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public static final void setSoundEnabled(boolean enabled)
    {
        // The record is written before the field changes, and turning sound off stops every
        // current player.
        RecordStoreUtil.updateRecord("GameEffect", 1, new byte[] { (byte)(enabled ? 1 : 0) });
        soundEnabled = enabled;
        if (!enabled)
            stopAll();
    }

    public static final boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }

    public static final void setVibrationEnabled(boolean enabled)
    {
        RecordStoreUtil.updateRecord("GameEffect", 2, new byte[] { (byte)(enabled ? 1 : 0) });
        vibrationEnabled = enabled;
    }

    public final synchronized void run()
    {
        // Taken before busy is cleared, so the next request cannot change them under this one.
        int pendingIndex = SoundEffects.pendingIndex;
        boolean loopEnabled = SoundEffects.loopEnabled;
        try
        {
            busy = false;
            stopAll();
            switch (slotTypes[pendingIndex])
            {
                // For a type 0 request, any musicSlot player is released and forgotten, and the
                // previous effectSlot player is released before effectSlot takes the new index;
                // type 1 mirrors this. Either way, only one slot stays tracked.
                case 0:
                    if (musicSlot != -1)
                    {
                        stopPlayer(players[musicSlot]);
                        releasePlayer(players[musicSlot]);
                        musicSlot = -1;
                    }
                    if (effectSlot != -1)
                    {
                        stopPlayer(players[effectSlot]);
                        releasePlayer(players[effectSlot]);
                    }
                    effectSlot = pendingIndex;
                    break;
                case 1:
                    if (musicSlot != -1)
                    {
                        stopPlayer(players[musicSlot]);
                        releasePlayer(players[musicSlot]);
                    }
                    if (effectSlot != -1)
                    {
                        stopPlayer(players[effectSlot]);
                        releasePlayer(players[effectSlot]);
                        effectSlot = -1;
                    }
                    musicSlot = pendingIndex;
            }
            // A missing or closed player is rebuilt from its resource; one that was only
            // deallocated is reused and prefetched again.
            if ((players[pendingIndex] == null) || (players[pendingIndex].getState() == Player.CLOSED))
                createPlayer(pendingIndex, slotTypes[pendingIndex]);
            if (players[pendingIndex] != null)
            {
                if (players[pendingIndex].getState() != Player.PREFETCHED)
                    players[pendingIndex].prefetch();
                // A loop count of -1 repeats until stopped, and 1 plays once.
                if (loopEnabled)
                    players[pendingIndex].setLoopCount(-1);
                else
                    players[pendingIndex].setLoopCount(1);
                players[pendingIndex].start();
            }
        }
        catch (Exception localException)
        {
        }
    }
}
