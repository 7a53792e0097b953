import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Player profiles and the two settings. The statics hold the five slots, the slot in play (-1 for
 * a quick game, which runs on defaultState) and the settings; each instance is one profile.
 */
public final class AppState {
    public static AppState[] states = new AppState[5];
    public static int count;
    public static int index = -1;
    public static AppState defaultState = new AppState();
    public static AppState current = defaultState;
    // [0] music, [1] vibration: 1 on, 0 off.
    public static int[] settings = {0, 0};
    private static boolean loaded;

    public String name = "";
    // -1 until the first car is bought.
    public int car = -1;
    public int level = 0;
    public int money = 8000;
    // -1 until the first step of each upgrade is bought.
    public int[] upgrades = {-1, -1, -1};
    public int games = 0;

    /**
     * Reads the settings and the profiles once per start; later calls, such as a startApp after
     * pauseApp, keep the profiles the menu already holds. Nothing stored keeps the defaults.
     */
    public static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                settings[0] = in.readByte();
                settings[1] = in.readByte();
                count = in.readByte();
                for (int slot = 0; slot < count; ++slot) {
                    AppState state = states[slot] = new AppState();
                    state.name = in.readUTF();
                    state.car = in.readInt();
                    state.level = in.readInt();
                    state.money = in.readInt();
                    for (int i = 0; i < 3; ++i) {
                        state.upgrades[i] = in.readInt();
                    }
                    state.games = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the settings and every used slot as one record.
     */
    public static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(settings[0]);
            out.writeByte(settings[1]);
            out.writeByte(count);
            for (int slot = 0; slot < count; ++slot) {
                AppState state = states[slot];
                out.writeUTF(state.name);
                out.writeInt(state.car);
                out.writeInt(state.level);
                out.writeInt(state.money);
                for (int i = 0; i < 3; ++i) {
                    out.writeInt(state.upgrades[i]);
                }
                out.writeInt(state.games);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
