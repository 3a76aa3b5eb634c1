/*
 * Turns text whose paragraphs are separated by blank lines into a SpannableString with a colored
 * bullet on each paragraph. findParagraphBreaks yields the end of every paragraph, and
 * formatBullets spans each range in turn, skipping the two-character separator between them.
 */
package gallatro.mihome.setup_device.wifi_adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BulletSpan;

import java.util.ArrayList;

class BulletFormatter {

    private final String paragraphSeparator = "\n\n";
    private int bulletColor;

    public BulletFormatter(int color) {
        this.bulletColor = color;
    }

    private BulletSpan createBulletSpan() {
        return new BulletSpan(40, bulletColor);
    }

    /**
     * Returns the index of each "\n\n" plus the text length as the final end; for "ab\n\ncd" that
     * is [2, 6], and for an empty string it is just [0].
     */
    private ArrayList<Integer> findParagraphBreaks(String content) {
        ArrayList<Integer> indices = new ArrayList<>();

        int index = content.indexOf(paragraphSeparator);

        while (index >= 0) {
            indices.add(index++);
            index = content.indexOf(paragraphSeparator, index);
        }
        indices.add(content.length());

        return indices;
    }

    public SpannableString formatBullets(String content) {
        SpannableString spannableString = new SpannableString(content);
        int start = 0;

        for (int end : findParagraphBreaks(content)) {
            // "\n\n" will be also effected by bullet span so end - 1 so that \n\n will not be effected
            if (end - 1 >= start) {
                BulletSpan bulletSpan = createBulletSpan();
                spannableString.setSpan(bulletSpan, start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Skips past the separator: with breaks [2, 6] the spans cover 0–1 and 4–5. A leading
            // separator or empty text gives end - 1 < start, so no span is set.
            start = end + 2;
        }

        return spannableString;
    }
}
