/*
 * Holds a titled set of sample entries, each with a name, path, position, length and flags.
 */
package unnamed;

public class SampleBank {

    public static final class Entry {
        public long position;
        public String name;
        public String path;
        public long length;
        public int flags;
    }

    public int count;
    public SampleBank.Entry entries[];
    public String title;

}
