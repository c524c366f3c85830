/*
 * Builds a plain-text problem report from fixed greeting and closing lines, caller-supplied extra
 * information and the device model, then offers it to an email app through the system chooser.
 * buildReport writes the text into the shared static report field, and sendReport mails whatever
 * that field holds. buildReport must therefore run first; until it does, the mail carries only the
 * intro line.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.StringWriter;

public class EmailReporter {

    static String introText = " Dear Bluefinch Developer, You did a really nice job, but after I did this: ...";
    static String report = introText;

    static String blankLine1 = " ";
    static String blankLine2 = " ";
    static String problemIntro = " ...the program was doing this:";
    static String blankLine3 = " ";
    static String blankLine4 = " ";
    static String closing = " Thank you!";
    static String blankLine5 = " ";
    static String extraInfoLabel = "EXTRA INFO: ";
    static String deviceModel = Build.MODEL;

    static StringWriter writer = new StringWriter();


    /**
     * Every piece, the last one included, is followed by the platform line separator, so the
     * report ends with one. A null extraInfo appears as the text null.
     */
    public static String buildReport(String extraInfo) {


         report = introText + System.getProperty("line.separator") + blankLine1 + System.getProperty("line.separator" ) + blankLine2 + System.getProperty("line.separator" ) + problemIntro + System.getProperty("line.separator" ) + blankLine3 + System.getProperty("line.separator" ) + blankLine4 + System.getProperty("line.separator" ) + closing + System.getProperty("line.separator" ) + blankLine5 + System.getProperty("line.separator" ) + extraInfoLabel + System.getProperty("line.separator" ) + extraInfo + System.getProperty("line.separator" ) + deviceModel + System.getProperty("line.separator");


        return report;

    }


    public static void sendReport(Context context) {

        Intent gmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","hello@bluefinch.example", null));

        gmail.putExtra(Intent.EXTRA_SUBJECT, "Bluefinch Beat Machine");

        // Sends the most recently built report; it is not rebuilt here.
        gmail.putExtra(Intent.EXTRA_TEXT, report);


        context.startActivity(Intent.createChooser(gmail, "Send Email Report"));

        }


    }
