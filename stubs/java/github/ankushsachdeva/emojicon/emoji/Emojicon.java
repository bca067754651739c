/*
 * Small stand-in for github.ankushsachdeva.emojicon's Emojicon (the emojicon library is served by
 * no registry): one emoji of the popup's grid.
 */
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
