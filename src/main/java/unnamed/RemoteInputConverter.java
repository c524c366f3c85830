/*
 * Copies each support-library RemoteInput, field by field, into a platform RemoteInput, keeping
 * the array order.
 */
package unnamed;

import android.app.RemoteInput;

/**
 * Builds platform remote inputs from the support library's.
 */
class RemoteInputConverter {

    static RemoteInput[] convert(android.support.v4.app.RemoteInput[] sources) {
        RemoteInput[] result = new RemoteInput[sources.length];
        for (int i = 0; i < sources.length; i++) {
            android.support.v4.app.RemoteInput source = sources[i];
            // The result key, label, choices, free-form flag and extras are copied; nothing else
            // on the source is read.
            result[i] = new RemoteInput.Builder(source.getResultKey())
                    .setLabel(source.getLabel())
                    .setChoices(source.getChoices())
                    .setAllowFreeFormInput(source.getAllowFreeFormInput())
                    .addExtras(source.getExtras())
                    .build();
        }
        return result;
    }
}
