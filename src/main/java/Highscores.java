/*
 * Loads the table from its named record when constructed, finds and takes a score's place on
 * demand, and writes it back only when save is called. Places are 1-based throughout rankOf, add,
 * nameAt and scoreAt, and count tells how many leading slots hold entries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// The score table, best first, kept in one record of its record store.
public final class Highscores
{
    private final String storeName;
    private final String[] names;
    private final int[] scores;
    private int count = 0;

    public Highscores(String storeName, int size)
    {
        this.storeName = storeName;
        names = new String[size];
        scores = new int[size];

        // A missing record leaves an empty table of the given size.
        byte[] data = GraphicsUtil.readRecord(storeName);
        if (data == null)
        {
            return;
        }

        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int stored = in.readInt();
            // The record holds the entry count, then a UTF name and an int score for each entry;
            // entries past size are ignored, and count grows only after both fields of an entry
            // are read, so a failed read keeps the whole entries before it.
            for (int i = 0; i < stored && i < size; ++i)
            {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
                count = i + 1;
            }
            in.close();
        }
        catch (Exception e)
        {
        }
    }

    public int count()
    {
        return count;
    }

    // The 1-based place the score would take, 0 when it does not make the table.
    public int rankOf(int score)
    {
        int place = 0;
        // Equal scores stay ahead, so a tie ranks below them: in a table of 3 holding 500 and 300,
        // a new 300 gets place 3, while a full table of 500, 300, 100 gives 0 to a 50.
        while (place < count && scores[place] >= score)
        {
            ++place;
        }
        return place < names.length ? place + 1 : 0;
    }

    public void add(String name, int score)
    {
        int place = rankOf(score);
        if (place == 0)
        {
            return;
        }

        // Shifts entries down from the last slot that can take one; in a full table the lowest
        // entry is overwritten and lost.
        for (int i = Math.min(count, names.length - 1); i >= place; --i)
        {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[place - 1] = name;
        scores[place - 1] = score;
        count = Math.min(count + 1, names.length);
    }

    public void setNameAt(String name, int score)
    {
        add(name, score);
    }

    public String nameAt(int place)
    {
        return names[place - 1];
    }

    public int scoreAt(int place)
    {
        return scores[place - 1];
    }

    public void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Same layout the constructor reads back; any failure is swallowed without notice.
            out.writeInt(count);
            for (int i = 0; i < count; ++i)
            {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            out.close();
            GraphicsUtil.writeRecord(storeName, bytes.toByteArray());
        }
        catch (Exception e)
        {
        }
    }
}
