public final class GameState {

    public static final byte[] fontDataA = {};
    public static final byte[] fontDataB = {};
    public static final char[] fontCharsA = "".toCharArray();
    public static final char[] charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789()?!;:.-/', ".toCharArray();
    public CharTable primaryFont;
    public CharTable secondaryFont;
    public byte state;
    public byte sceneId = 0;
    public String[] labels;
    public byte musicOn = 1;
    public byte soundOn = 1;
    public byte saveVersion;
    public byte difficulty = 0;
    public byte lastLevel;
    public byte showHelp = 1;
    public byte extraFlag = 0;

    public GameState() {
        primaryFont = new CharTable((short) 20, fontDataA, (byte) 8, fontCharsA);
        secondaryFont = new CharTable((short) 19, fontDataB, (byte) 8, charset);
        primaryFont.setSpacing(-1);
        secondaryFont.setSpacing(-1);

        loadSettings();

        sceneId = 0;
    }

    public final void loadSettings() {
        if (!RecordStore.exists("")) {
            // No saved data yet: create the store with default values.
            byte[] record = new byte[429];
            difficulty = 0;
            lastLevel = 0;
            showHelp = 1;

            record[01] = lastLevel;
            record[02] = difficulty;
            record[03] = 1;
            record[04] = showHelp;

            RecordStore.create("");
            RecordStore.addRecord("", record);
            RecordStore.addRecord("", record);
        } else {
            byte[] data;
            if ((data = RecordStore.getRecord("", 2)) == null) {
                return;
            }

            saveVersion = data[00];
            lastLevel = data[01];
            difficulty = data[02];
            musicOn = data[03];
            soundOn = data[04];
            extraFlag = data[05];
        }
    }
}
