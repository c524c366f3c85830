/*
 * Copies raw resources, in resource-id order, out to WAV files. It copies either every beat or
 * every sound, depending on the flag. It also lists the first twelve sound names for the pads.
 * Both methods get the resources from the public int fields of ResourceIds.RawResources, read
 * through reflection.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Copies the bundled sounds of ResourceIds.RawResources to the card. A name with "_bpm_" is a
 * beat, every other name a sound.
 */
public class SampleInstaller {

    private static final String TAG = "SampleInstaller";
    /**
     * One name is returned per pad, twelve pads in all.
     */
    private static final int PAD_COUNT = 12;

    /**
     * Copies the beats (beats true) or the sounds (false) to folderPath + name + ".wav", replacing
     * older copies.
     */
    public void installNewFiles(Context context, boolean beats, String folderPath) {
        // One buffer is reused for every file copied.
        byte[] buffer = new byte[8192];
        for (Field field : rawFields()) {
            String name = field.getName();
            // Skips a field when its beat-ness differs from what was asked, so each call copies
            // only one kind.
            if (name.contains("_bpm_") != beats) {
                continue;
            }
            // FileOutputStream overwrites an existing file, and try-with-resources closes both
            // streams even on failure.
            try (InputStream in = context.getResources().openRawResource(field.getInt(null));
                 OutputStream out = new FileOutputStream(folderPath + name + ".wav")) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException | IllegalAccessException e) {
                // A failed file is logged and the loop goes on with the next one.
                Log.e(TAG, TAG + " installNewFiles() " + name + " failed: " + e);
            }
        }
    }

    /**
     * The names, without ending, of the first twelve sounds in id order.
     */
    public String[] getSampleNames() {
        List<String> names = new ArrayList<>();
        for (Field field : rawFields()) {
            // After twelve names the loop keeps running but adds nothing more.
            if (!field.getName().contains("_bpm_") && names.size() < PAD_COUNT) {
                names.add(field.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    private static Field[] rawFields() {
        // getFields() returns fields in no set order, so sorting by value gives a stable order by
        // resource id.
        Field[] fields = ResourceIds.RawResources.class.getFields();
        Arrays.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                try {
                    return Integer.compare(a.getInt(null), b.getInt(null));
                } catch (IllegalAccessException e) {
                    // All the fields are public, so this is not expected to happen during sorting.
                    throw new IllegalStateException(e);
                }
            }
        });
        return fields;
    }
}
