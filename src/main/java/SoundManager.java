/*
 * Plays MIDI music and WAV effects through MMAPI players kept in a static table indexed by sound
 * number, and also wraps vibration and backlight calls on the Display. A request goes through
 * playSound, which stores the index and loop flag in static fields and starts a new thread that
 * runs run on the single registered instance. run copies those fields, clears the busy flag, stops
 * whatever is current and starts the requested player. Starting music releases the current effect,
 * and starting an effect releases the current music. The effects and music switches persist as
 * records 1 and 2 of the "GameEffect" record store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {

    private static boolean effectsEnabled = true;
    private static boolean musicEnabled = true;
    private static boolean backlightEnabled = false;
    private static Player[] players;
    private static int currentSfx = -1;
    private static int currentMidi = -1;
    private static int requestedIndex;
    private static boolean loop;
    private static byte[] types;
    private static boolean busy = false;
    private static SoundManager instance;
    private static Display display;

    /**
     * Must be constructed before any static play call, since run is started on the instance stored
     * here.
     */
    protected SoundManager(final short capacity, final Display _display) {
        players = new Player[capacity];
        display = _display;
        types = new byte[capacity];

        loadSettings();

        instance = this;
    }

    /**
     * Resources are named by index with a .mid or .wav extension. A failure leaves the slot as it
     * was, and run then skips starting it if the slot is null.
     */
    public final static void createPlayer(final int index, final byte type) {
        try {
            switch (type) {
                case 0:
                    players[index] = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + index + ".mid"),
                            "audio/midi");
                    break;

                case 1:
                    players[index] = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + index + ".wav"),
                            "audio/x-wav");
                    break;
            }
        } catch (final Exception e) {
        }
    }

    private static void stopPlayer(final Player player) throws Exception {
        if (player != null && player.getState() != Player.CLOSED) {
            player.stop();
        }
    }

    private static void deallocatePlayer(final Player player) throws Exception {
        if (player != null && player.getState() != Player.CLOSED) {
            player.deallocate();
        }
    }

    /**
     * Plays index as music (type 0), looping if requested.
     */
    public synchronized static final void play(final int index, final boolean _loop) {
        if (musicEnabled) {
            playSound(index, _loop, (byte) 0);
        }
    }

    public synchronized static final void playSound(final int index, final boolean _loop, final byte type) {
        // Type 0 is MIDI music, type 1 a WAV effect; each obeys its own switch.
        if (type == 0 ? musicEnabled : effectsEnabled) {
            try {
                // Waits until the previous request's thread has copied the shared fields and
                // cleared busy, so only one pending request is held at a time.
                while (busy) {
                    Thread.sleep(100);
                }

                busy = true;

                loop = _loop;
                requestedIndex = index;
                types[requestedIndex] = type;
                // The stopping, switching and starting all happen off the caller's thread.
                new Thread(instance).start();
            } catch (final Exception e) {
            }
        }
    }

    // Not synchronized: run() calls it while playSound may hold the class lock waiting on busy.
    public static final void stop(final int index) {
        try {
            // Stops index only if it is the current player for its type. An index of -1 throws
            // inside the try and is swallowed, so the call does nothing.
            switch (types[index]) {
                case 0:
                    if (currentMidi == index) {
                        stopPlayer(players[currentMidi]);
                    }
                    break;

                case 1:
                    if (currentSfx == index) {
                        stopPlayer(players[currentSfx]);
                    }
                    break;
            }
        } catch (final Exception e) {
        }
    }

    public static final void stopAll() {
        // Stops the current music and the current effect, since stop ignores any index that is not
        // current.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                stop(i);
            }
        }
    }

    public static final void vibrate() {
        try {
            display.vibrate(500);
        } catch (final Exception e) {
        }
    }

    public static final void flashBacklight() {
        // The game loop calls this once per frame, so while enabled, the 10-second flash is
        // renewed before it runs out.
        if (backlightEnabled) {
            display.flashBacklight(10000);
        }
    }

    private static void loadSettings() {
        if (RecordStore.exists("GameEffect")) {
            final byte[] data = RecordStore.getRecord("GameEffect", 1);
            final byte[] data2 = RecordStore.getRecord("GameEffect", 2);

            // Going through the setters rewrites both records with the values just read.
            setEffectsEnabled(data[0] != 0);
            setMusicEnabled(data2[0] != 0);
        } else {
            RecordStore.create("GameEffect");
            // A new store starts with effects and music both switched on.
            RecordStore.addRecord("GameEffect", new byte[]{1});
            RecordStore.addRecord("GameEffect", new byte[]{1});
        }
    }

    public static final void setBacklight(final boolean b) {
        backlightEnabled = b;
    }

    public static final boolean isEffectsEnabled() {
        return effectsEnabled;
    }

    public static final void setEffectsEnabled(boolean soundEffectsEnabled) {
        RecordStore.setRecord("GameEffect", 1, new byte[]{(byte) (soundEffectsEnabled ? 1 : 0)});
        effectsEnabled = soundEffectsEnabled;

        if (!soundEffectsEnabled) {
            // Silences a playing effect as soon as effects are switched off.
            stop(currentSfx);
        }
    }

    public static final boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static final void setMusicEnabled(boolean musicEnabled2) {
        RecordStore.setRecord("GameEffect", 2, new byte[]{(byte) (musicEnabled2 ? 1 : 0)});
        musicEnabled = musicEnabled2;

        if (!musicEnabled2) {
            stop(currentMidi);
        }
    }

    public synchronized void run() {
        // Taken before busy is cleared, so the next request cannot change them under this one.
        final int requestedIndex = SoundManager.requestedIndex;
        final boolean loop = SoundManager.loop;
        try {
            busy = false;

            stopAll();

            // Both branches stop and deallocate the current effect and the current music. Type 0
            // clears currentSfx, type 1 clears currentMidi, and the requested index becomes
            // current for its type.
            switch (types[requestedIndex]) {
                case 0:
                    if (currentSfx != -1) {
                        stopPlayer(players[currentSfx]);
                        deallocatePlayer(players[currentSfx]);
                        currentSfx = -1;
                    }

                    if (currentMidi != -1) {
                        stopPlayer(players[currentMidi]);
                        deallocatePlayer(players[currentMidi]);
                    }

                    currentMidi = requestedIndex;
                    break;

                case 1:
                    if (currentSfx != -1) {
                        stopPlayer(players[currentSfx]);
                        deallocatePlayer(players[currentSfx]);
                    }

                    if (currentMidi != -1) {
                        stopPlayer(players[currentMidi]);
                        deallocatePlayer(players[currentMidi]);
                        currentMidi = -1;
                    }

                    currentSfx = requestedIndex;
                    break;
            }

            // A player that is closed or was never created is rebuilt from its resource.
            if (players[requestedIndex] == null
                    || players[requestedIndex].getState() == Player.CLOSED) {
                createPlayer(requestedIndex, types[requestedIndex]);
            }

            if (players[requestedIndex] != null) {
                if (players[requestedIndex].getState() != Player.PREFETCHED) {
                    players[requestedIndex].prefetch();
                }
                // A loop count of -1 repeats indefinitely; 1 plays once.
                if (loop) {
                    players[requestedIndex].setLoopCount(-1);
                } else {
                    players[requestedIndex].setLoopCount(1);
                }
                players[requestedIndex].start();
            }
        } catch (final Exception e) {
        }
    }
}
