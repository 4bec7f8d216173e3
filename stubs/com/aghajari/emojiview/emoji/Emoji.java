// Stand-in for AXEmojiView's com.aghajari.emojiview.emoji.Emoji (no registry serves that library): the code
// only names the type in its emoji callbacks.
package com.aghajari.emojiview.emoji;

public class Emoji {
}
