/*
 * Builds one key-to-text table per language from a UTF-8 resource and serves lookups from the
 * current table. All state is static, so each construction replaces the languages for the whole
 * program; startIndex picks the table used until select names another. get falls back to the key
 * itself when the current language lacks it.
 */
import java.util.Hashtable;
import java.util.Vector;

// The texts of every language. The resource's first line names the languages, split by '|';
// each further line is "key|text in the first language|text in the second ...", "\n" standing for a line break.
public final class LocaleStrings
{
    private static final Vector names = new Vector();
    private static final Vector tables = new Vector();
    private static Hashtable texts = null;
    private static String selected = null;
    public static int startIndex = 0;

    public LocaleStrings(String resource)
    {
        // Cleared before loading, so a resource that cannot be read leaves no languages.
        names.removeAllElements();
        tables.removeAllElements();

        String data;
        try
        {
            data = new String(GraphicsUtil.loadBytes(resource), "UTF-8");
        }
        catch (Exception e)
        {
            return;
        }

        int start = 0;
        while (start < data.length())
        {
            int end = data.indexOf('\n', start);
            if (end < 0)
            {
                end = data.length();
            }
            String line = data.substring(start, end);
            start = end + 1;

            // Drops the carriage return of a CR LF line end; blank lines are skipped.
            if (line.endsWith("\r"))
            {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() == 0)
            {
                continue;
            }

            Vector fields = split(line);
            // The first non-empty line is the header: each of its fields becomes a language with
            // an empty table.
            if (names.isEmpty())
            {
                for (int i = 0; i < fields.size(); ++i)
                {
                    names.addElement(fields.elementAt(i));
                    tables.addElement(new Hashtable());
                }
                continue;
            }

            // Field i goes to language i-1: under header "en|de", the line "hi|Hello|Hallo" files
            // Hello under hi in the first table and Hallo in the second. Fields beyond the
            // languages are dropped, and a missing field leaves the key out of that language.
            for (int i = 1; i < fields.size() && i <= tables.size(); ++i)
            {
                ((Hashtable) tables.elementAt(i - 1)).put(fields.elementAt(0),
                        GraphicsUtil.resolveText((String) fields.elementAt(i)));
            }
        }

        // startIndex must be below the number of languages, or elementAt throws.
        texts = tables.isEmpty() ? null : (Hashtable) tables.elementAt(startIndex);
    }

    private static Vector split(String line)
    {
        Vector fields = new Vector();
        int start = 0;
        int end;
        // Empty fields are kept: "a||b" gives "a", "" and "b"; a line with no '|' gives one field.
        while ((end = line.indexOf('|', start)) >= 0)
        {
            fields.addElement(line.substring(start, end));
            start = end + 1;
        }
        fields.addElement(line.substring(start));
        return fields;
    }

    public static int size()
    {
        return names.size();
    }

    public static Vector entries()
    {
        // Returns the same vector the class fills, so a new construction changes it.
        return names;
    }

    public static void select(String name)
    {
        int index = names.indexOf(name);
        // An unknown name changes nothing.
        if (index >= 0)
        {
            selected = name;
            texts = (Hashtable) tables.elementAt(index);
        }
    }

    public static String selected()
    {
        return selected;
    }

    public static boolean hasText(String key)
    {
        return texts != null && texts.containsKey(key);
    }

    public static String get(String key)
    {
        return hasText(key) ? (String) texts.get(key) : key;
    }
}
