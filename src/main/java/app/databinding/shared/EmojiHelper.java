/*
 * Replaces textual emoticon codes such as ":smile:" in a Spannable with ImageSpans that show a
 * drawable. A static initializer compiles each code into a literal regex pattern and maps it to a
 * resource id. toEmojiSpannable wraps plain text and hands it to addEmojiSpans, which scans every
 * pattern over the text and sets one image span per match. Existing image spans lying wholly
 * inside a match are swapped for the new one, and spans that reach past it block the match.
 */
package app.databinding.shared;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EmojiHelper {
    /**
     * Keys are compiled Pattern objects, which compare by identity, so registering the same
     * emoticon twice yields two entries that both match; whichever is iterated later removes the
     * earlier span and sets its own.
     */
    final static public Map<Pattern, Integer> emojiResources =
            new HashMap<>();
    final static public Map<String, String> emojiAliases = new HashMap<>();
    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    // Values are drawable resource ids
    static {
        addEmoji(emojiResources, ":grinning:", 2131231406);
        addEmoji(emojiResources, ":grin:", 2131231407);
        addEmoji(emojiResources, ":joy:", 2131231408);
        addEmoji(emojiResources, ":smiley:", 2131231409);
        addEmoji(emojiResources, ":smile:", 2131231410);
        addEmoji(emojiResources, ":sweat_smile:", 2131231411);
        addEmoji(emojiResources, ":laughing:", 2131231412);
        addEmoji(emojiResources, ":innocent:", 2131231413);
        addEmoji(emojiResources, ":wink:", 2131231414);
        addEmoji(emojiResources, ":neutral_face:", 2131231415);
        addEmoji(emojiResources, ":expressionless:", 2131231416);
        addEmoji(emojiResources, ":unamused:", 2131231417);
        addEmoji(emojiResources, ":sweat:", 2131231418);
        addEmoji(emojiResources, ":pensive:", 2131231419);
        addEmoji(emojiResources, ":confused:", 2131231420);
        addEmoji(emojiResources, ":confounded:", 2131231421);
        addEmoji(emojiResources, ":kissing:", 2131231422);
        addEmoji(emojiResources, ":kissing_heart:", 2131231423);
        addEmoji(emojiResources, ":kissing_smiling_eyes:", 2131231424);
        addEmoji(emojiResources, ":angry:", 2131231425);
        addEmoji(emojiResources, ":rage:", 2131231426);
        addEmoji(emojiResources, ":cry:", 2131231427);
        addEmoji(emojiResources, ":persevere:", 2131231428);
        addEmoji(emojiResources, ":triumph:", 2131231429);
        addEmoji(emojiResources, ":cold_sweat:", 2131231430);
        addEmoji(emojiResources, ":frowning:", 2131231431);
        addEmoji(emojiResources, ":anguished:", 2131231432);
        addEmoji(emojiResources, ":fearful:", 2131231433);
    }

    private static void addEmoji(Map<Pattern, Integer> map, String emoticon, final int resource) {
        // Pattern.quote makes the colons and underscores literal, so ":sweat:" matches only that
        // exact text and never the start of ":sweat_smile:", where "_" follows "sweat".
        map.put(Pattern.compile(Pattern.quote(emoticon)), resource);
    }

    /**
     * Returns a Spannable with Emoticons
     */
    public static Spannable toEmojiSpannable(Context context, CharSequence text) {
        // Spans are set on this new Spannable rather than on the caller's text, and it is returned
        // even when no emoticon matched.
        Spannable s = EmojiHelper.spannableFactory.newSpannable(text);
        addEmojiSpans(context, s);
        return s;
    }

    /**
     * Adds ImageSpans to a Spannable to replace textual emoticons
     */
    public static boolean addEmojiSpans(Context context, Spannable spannable) {
        boolean replaced = false;
        for (Map.Entry<Pattern, Integer> entry : EmojiHelper.getEmojiMap().entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                // An image span wholly inside the match is removed and replaced; one that extends
                // past either end cancels this match, e.g. a span over 0..12 blocks a ":smile:"
                // match at 2..9.
                for (ImageSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), ImageSpan.class)) {
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end()) {
                        spannable.removeSpan(span);
                    } else {
                        set = false;
                        break;
                    }
                }
                if (set) {
                    replaced = true;
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside
                    // the image span.
                    spannable.setSpan(new ImageSpan(context, entry.getValue()),
                            matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // True if at least one span was set on any pattern's match, false when nothing matched or
        // every match was blocked.
        return replaced;
    }

    private static Map<Pattern, Integer> getEmojiMap() {
        // Read-only view, so iteration here cannot alter the shared map.
        return Collections.unmodifiableMap(EmojiHelper.emojiResources);
    }
}
