/*
 * Keeps the player list and one saved session in two RMS record stores, each read and written
 * whole as a single record. Every player method first calls loadPlayers to rebuild the static
 * names, areas and totals arrays from the store. It then changes them in memory and calls
 * savePlayers, which writes all players back, dropping one index or appending a new name on the
 * way. saveGame and loadGame copy the same BrainCanvas fields in the same order, so the two must
 * change together. A store that is missing or fails to parse reads as no players or no session.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Players, their area totals and session totals, and the saved session, kept in RMS. Each record
 * store holds one record. Player indexes are 0-based; the ids of getRecords(int), getRecords2 and
 * the ranking rows are 1-based.
 */
public final class GameData {

    private static final String PLAYERS = "players";
    private static final String SESSION = "session";
    private static String[] names;
    // {reaction, memory, arith} per player, the order of the area menu
    private static long[][] areas;
    // session totals per player, oldest first
    private static int[][] totals;

    /**
     * Opens without creating, so a store that does not exist throws and gives null. Record 1 is
     * the only record, because write adds one only to an empty store; the finally block closes the
     * store on every path.
     */
    private static byte[] read(final String store) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(store, false);
            return recordStore.getRecord(1);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            close(recordStore);
        }
    }

    /**
     * Creates the store when it is missing. In MIDP the first record added gets id 1, and later
     * writes overwrite it, so the store never holds more than one record. Any RMS failure, such as
     * full storage, returns false.
     */
    private static boolean write(final String store, final byte[] data) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(store, true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            }
            else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            close(recordStore);
        }
    }

    /**
     * Close errors are swallowed so they cannot replace the result that read or write already
     * returned.
     */
    private static void close(final RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * The arrays are emptied first, and the parsed ones are assigned only after the whole record
     * reads, so a missing store or a truncated record leaves zero players rather than half-filled
     * state.
     */
    private static void loadPlayers() {
        names = new String[0];
        areas = new long[0][];
        totals = new int[0][];
        final byte[] data = read(PLAYERS);
        if (data != null) {
            try {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // The layout matches writePlayer: a byte count, then per player a UTF name, three
                // longs and a short-counted list of ints.
                final int count = in.readByte();
                final String[] readNames = new String[count];
                final long[][] readAreas = new long[count][3];
                final int[][] readTotals = new int[count][];
                for (int i = 0; i < count; ++i) {
                    readNames[i] = in.readUTF();
                    for (int j = 0; j < 3; ++j) {
                        readAreas[i][j] = in.readLong();
                    }
                    readTotals[i] = new int[in.readShort()];
                    for (int j = 0; j < readTotals[i].length; ++j) {
                        readTotals[i][j] = in.readInt();
                    }
                }
                names = readNames;
                areas = readAreas;
                totals = readTotals;
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Writes the loaded players back, leaving out the one at skip (-1 keeps all) and adding a new
     * player named added when it is not null.
     */
    private static boolean savePlayers(final int skip, final String added) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            // For example, 3 loaded players with skip 0 and no added name gives 3 - 1 + 0 = 2. The
            // count matches the players written only when skip is -1 or a loaded index.
            out.writeByte(names.length - (skip == -1 ? 0 : 1) + (added == null ? 0 : 1));
            for (int i = 0; i < names.length; ++i) {
                if (i != skip) {
                    writePlayer(out, names[i], areas[i], totals[i]);
                }
            }
            if (added != null) {
                // A new player starts with zero area totals and an empty session history.
                writePlayer(out, added, new long[3], new int[0]);
            }
        }
        catch (IOException ex) {
            return false;
        }
        return write(PLAYERS, bytes.toByteArray());
    }

    private static void writePlayer(final DataOutputStream out, final String name, final long[] area, final int[] history) throws IOException {
        out.writeUTF(name);
        for (int j = 0; j < 3; ++j) {
            out.writeLong(area[j]);
        }
        out.writeShort(history.length);
        for (int j = 0; j < history.length; ++j) {
            out.writeInt(history[j]);
        }
    }

    public static String[] getNames() {
        loadPlayers();
        // Gives null instead of an empty array when nobody is stored.
        return names.length == 0 ? null : names;
    }

    /**
     * Returns 0 when the player is stored and 1 when the store fails.
     */
    public static byte enterName(final String name) {
        // Loading first makes savePlayers write the existing players back with the new one
        // appended last. The same name can be entered twice, since nothing compares names.
        loadPlayers();
        return (byte) (savePlayers(-1, name) ? 0 : 1);
    }

    public void markLevel(final int index) {
        loadPlayers();
        // Removes the player at index, so every later player's index and 1-based id drop by one.
        savePlayers(index, null);
    }

    public void recordScore(final int index, final int arith, final int memory, final int reaction) {
        loadPlayers();
        // The parameters come in the order arith, memory, reaction but are stored reversed; for
        // example, recordScore(1, 1, 2, 3) adds 3, 2 and 1 to slots 0, 1 and 2.
        areas[index][0] += reaction;
        areas[index][1] += memory;
        areas[index][2] += arith;
        savePlayers(-1, null);
    }

    public void markPlayed(final int index, final int total) {
        loadPlayers();
        // Grows the history by copying it into an array one longer, so it has no upper bound.
        final int[] history = new int[totals[index].length + 1];
        System.arraycopy(totals[index], 0, history, 0, totals[index].length);
        history[history.length - 1] = total;
        totals[index] = history;
        savePlayers(-1, null);
    }

    /**
     * markPlayed has already added this total, so the last entry is left out.
     */
    public boolean isBestScore(final int index, final int total) {
        loadPlayers();
        final int[] history = totals[index];
        // Needs a total strictly above every earlier one. With history {100, 80, 100} and total
        // 100, the first entry 100 >= 100 gives false; a first session has no earlier entries and
        // gives true.
        for (int j = 0; j < history.length - 1; ++j) {
            if (history[j] >= total) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rows {player id, total} of the five best session totals of all players, best first; null
     * when nobody has played.
     */
    public static int[][] getRecords() {
        loadPlayers();
        int count = 0;
        for (int i = 0; i < totals.length; ++i) {
            count += totals[i].length;
        }
        if (count == 0) {
            return null;
        }
        // Flattens all histories into {id, total} rows before the partial sort below.
        final int[][] rows = new int[count][];
        int n = 0;
        for (int i = 0; i < totals.length; ++i) {
            for (int j = 0; j < totals[i].length; ++j) {
                rows[n++] = new int[] { i + 1, totals[i][j] };
            }
        }
        final int[][] best = new int[count < 5 ? count : 5][];
        // A selection sort that stops after the first five positions: each position swaps in any
        // later row with a larger total. Because the comparison is strict, equal totals are not
        // swapped.
        for (int i = 0; i < best.length; ++i) {
            for (int j = i + 1; j < count; ++j) {
                if (rows[j][1] > rows[i][1]) {
                    final int[] row = rows[i];
                    rows[i] = rows[j];
                    rows[j] = row;
                }
            }
            best[i] = rows[i];
        }
        return best;
    }

    public static boolean isLevelWon(final int index, final int total) {
        final int[][] records = getRecords();
        for (int i = 0; records != null && i < records.length; ++i) {
            // index is 0-based and is matched against id index + 1. Only the value is compared, so
            // an earlier equal total of the same player also counts.
            if (records[i][0] == index + 1 && records[i][1] == total) {
                return true;
            }
        }
        return false;
    }

    /**
     * The player's last nine session totals, oldest first; -1 in slots not yet played.
     */
    public static int[] getRecords(final int id) {
        loadPlayers();
        final int[] history = totals[id - 1];
        final int[] last = new int[9];
        for (int i = 0; i < last.length; ++i) {
            last[i] = -1;
        }
        // With 11 totals from 10 to 110, from is 2 and slots 0 to 8 get 30 to 110. With 3 totals,
        // from is 0, slots 0 to 2 are filled and six stay -1.
        final int from = history.length > last.length ? history.length - last.length : 0;
        System.arraycopy(history, from, last, 0, history.length - from);
        return last;
    }

    public static long[] getRecords2(final int id) {
        loadPlayers();
        // Returns the held array in reaction, memory, arith order; changing it is not saved, and
        // the next load replaces it.
        return areas[id - 1];
    }

    public void saveGame(final BrainCanvas c) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            // A write failure inside the try returns without touching the stored session, so the
            // previous save stays.
            out.writeInt(c.selIndex);
            // The main menu clears playerName, so a session left from there has none.
            out.writeUTF(c.playerName == null ? "" : c.playerName);
            // These three go out as single bytes, so only their low 8 bits are kept and they read
            // back signed.
            out.writeByte(c.phase);
            out.writeByte(c.roundIndex);
            out.writeByte(c.correctCount);
            out.writeInt(c.arithScore);
            out.writeInt(c.memoryScore);
            out.writeInt(c.reactionScore);
            // initialTotal is kept as a short.
            out.writeShort(c.initialTotal);
        }
        catch (IOException ex) {
            return;
        }
        write(SESSION, bytes.toByteArray());
    }

    public boolean loadGame(final BrainCanvas c) {
        final byte[] data = read(SESSION);
        if (data == null) {
            return false;
        }
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            c.selIndex = in.readInt();
            // A session saved without a name loads back as an empty string, not null.
            c.playerName = in.readUTF();
            c.phase = in.readByte();
            c.roundIndex = in.readByte();
            c.correctCount = in.readByte();
            // If the record ends early, the fields already read stay changed on c even though
            // false is returned.
            c.arithScore = in.readInt();
            c.memoryScore = in.readInt();
            c.reactionScore = in.readInt();
            c.initialTotal = in.readShort();
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }

    public static void reset() {
        try {
            // Only the session store is removed, so the next loadGame returns false while players
            // stay. Errors such as an already missing store are ignored.
            RecordStore.deleteRecordStore(SESSION);
        }
        catch (Exception ex) {}
    }
}
