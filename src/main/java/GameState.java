/**
 * Holds settings and progress bytes, two bitmap fonts and label text, and restores settings from
 * the "FB" record store on creation. loadSettings either creates the store with two copies of a
 * default record or reads the fields back from record 2.
 */
public final class GameState {

    public static final byte[] fontDataA = {};
    public static final byte[] fontDataB = {};
    public static final char[] fontCharsA = "".toCharArray();
    public static final char[] charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789()?!;:.-/', ".toCharArray();
    public BitmapFont font;
    public BitmapFont labelFont;
    public byte state;
    public byte phase = 0;
    public String[] labels;
    public byte firstSetting = 1;
    public byte secondSetting = 1;
    public byte unlockLevel;
    public byte difficulty = 0;
    public byte chapter;
    public byte showHelp = 1;
    public byte thirdSetting = 0;
    public byte saveFlag;
    public byte stage;
    public byte encounterMode;
    public byte savedDifficulty;
    public byte savedCursor;
    public String[] saveNames;

    public GameState() {
        font = new BitmapFont((short) 20, fontDataA, (byte) 8, fontCharsA);
        labelFont = new BitmapFont((short) 19, fontDataB, (byte) 8, charset);
        font.setTracking(-1);
        labelFont.setTracking(-1);

        loadSettings();

        phase = 0;
    }

    /**
     * If record 2 cannot be read (null), the fields keep their initializer values.
     */
    public final void loadSettings() {
        if (!RecordStoreUtil.recordStoreExists("FB")) {
            // No saved data yet: create the store with default values.
            byte[] record = new byte[429];
            saveFlag = 0;
            chapter = 0;
            showHelp = 1;

            record[01] = chapter;
            record[02] = saveFlag;
            record[03] = 1;
            // Byte 4 receives showHelp's value, which the read branch later loads into
            // secondSetting.
            record[04] = showHelp;

            RecordStoreUtil.createRecordStore("FB");
            // Two identical records are added so that record 2, the one read back, exists from the
            // first run.
            RecordStoreUtil.addRecord2("FB", record);
            RecordStoreUtil.addRecord2("FB", record);
        } else {
            byte[] data;
            if ((data = RecordStoreUtil.readRecord("FB", 2)) == null) {
                return;
            }

            // The index literals 00 to 05 are octal but equal decimal 0 to 5. The bytes map in
            // order to unlockLevel, chapter, saveFlag and the three settings.
            unlockLevel = data[00];
            chapter = data[01];
            saveFlag = data[02];
            firstSetting = data[03];
            secondSetting = data[04];
            thirdSetting = data[05];
        }
    }
}
