/*
 * Defines selectable fonts: each option pairs an asset font name with a display name and a bold
 * flag, and loads its Typeface from the app's assets when it is constructed. getFonts builds the
 * whole catalog once, stores it in the static Utility.cachedEntries and returns that same map on
 * later calls, so every font is loaded together on first use. getFontSizes supplies the separate
 * list of point sizes.
 */
package com.norvezo.tasknotes;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FontOption {
    public String fontName;
    public String displayName;
    public Typeface typeface;
    public boolean bold = false;
    /**
     * bold is varargs so callers may omit it; only the first value is read, extra values are
     * ignored, and bold stays false when none is given.
     */
    public FontOption(String fontName, String displayName, boolean... bold) {
        this.fontName = fontName;
        this.displayName = displayName;
        if (bold.length > 0) this.bold = bold[0];
        // Loads fonts/<fontName>.ttf through TaskNotesApplication.appContext, which must be set
        // before any option is built; asset names are case-sensitive, e.g. roboto_regular loads
        // fonts/roboto_regular.ttf, and a missing asset makes createFromAsset throw.
        this.typeface = Typeface.createFromAsset(
                TaskNotesApplication.appContext.getAssets(), "fonts/" + fontName + ".ttf");
    }

    @Override
    public String toString() {
        // Returning displayName lets any widget that renders items through toString show the
        // readable name instead of the asset name.
        return displayName;
    }

    public static List<Integer> getFontSizes() {
        List<Integer> sizes = new ArrayList<>();
        // Inclusive bounds give 71 sizes, from 10 to 80 in steps of 1.
        for (int i = 10; i <= 80; i++) {
            sizes.add(i);
        }
        return sizes;
    }

    public static LinkedHashMap<String, FontOption> getFonts() {

        // The cache is a shared static field, so every caller gets the same mutable map instance,
        // and a change made by one caller is seen by all.
        if (Utility.cachedEntries != null) return Utility.cachedEntries;

        // LinkedHashMap keeps insertion order, so iterating it yields the fonts in the order they
        // are put below.
        LinkedHashMap<String, FontOption> map = new LinkedHashMap<>();

        // Each key equals the option's fontName, so a stored font name can be used directly to
        // look up its option.
        map.put("Abel", new FontOption("Abel", "Abel"));
        map.put("Alegreya", new FontOption("Alegreya", "Alegreya", true));
        map.put("AlexBrush", new FontOption("AlexBrush", "Alex Brush"));
        map.put("Arapey", new FontOption("Arapey", "Arapey", true));
        map.put("BarlowCondensed", new FontOption("BarlowCondensed", "Barlow Condensed", true));
        map.put("Caveat", new FontOption("Caveat", "Caveat", true));

        map.put("Coda", new FontOption("Coda", "Coda", true));
        map.put("Comfortaa", new FontOption("Comfortaa", "Comfortaa"));
        map.put("Cookie", new FontOption("Cookie", "Cookie", true));
        map.put("Cormorant", new FontOption("Cormorant", "Cormorant", true));
        map.put("Courgette", new FontOption("Courgette", "Courgette", true));
        map.put("CrimsonText", new FontOption("CrimsonText", "Crimson Text", true));
        map.put("CutiveMono", new FontOption("CutiveMono", "Cutive Mono", true));
        map.put("DancingScript", new FontOption("DancingScript", "Dancing Script", true));
        map.put("Dosis", new FontOption("Dosis", "Dosis"));
        map.put("Forum", new FontOption("Forum", "Forum", true));

        map.put("GochiHand", new FontOption("GochiHand", "Gochi Hand", true));
        map.put("GreatVibes", new FontOption("GreatVibes", "Great Vibes"));
        map.put("Gruppo", new FontOption("Gruppo", "Gruppo"));
        map.put("Inconsolata", new FontOption("Inconsolata", "Inconsolata", true));
        map.put("IndieFlower", new FontOption("IndieFlower", "Indie Flower"));
        map.put("JosefinSans", new FontOption("JosefinSans", "Josefin Sans"));
        map.put("JosefinSlab", new FontOption("JosefinSlab", "Josefin Slab"));
        map.put("Lato", new FontOption("Lato", "Lato", false));
        map.put("Merienda", new FontOption("Merienda", "Merienda", true));
        map.put("Merriweather", new FontOption("Merriweather", "Merriweather"));
        map.put("Montserrat", new FontOption("Montserrat", "Montserrat", true));
        map.put("NixieOne", new FontOption("NixieOne", "Nixie One"));
        map.put("NotoSans", new FontOption("NotoSans", "Noto Sans", true));
        map.put("NotoSerif", new FontOption("NotoSerif", "Noto Serif", true));
        map.put("OpenSans", new FontOption("OpenSans", "Open Sans", true));
        map.put("OpenSansCondensed", new FontOption("OpenSansCondensed", "Open Sans Condensed"));
        map.put("Oswald", new FontOption("Oswald", "Oswald", true));
        map.put("Pacifico", new FontOption("Pacifico", "Pacifico", true));
        map.put("Parisienne", new FontOption("Parisienne", "Parisienne"));
        map.put("PinyonScript", new FontOption("PinyonScript", "Pinyon Script"));
        map.put("Play", new FontOption("Play", "Play", true));
        map.put("Playball", new FontOption("Playball", "Playball", true));
        map.put("PlayfairDisplay", new FontOption("PlayfairDisplay", "Playfair Display"));
        map.put("PTSans", new FontOption("PTSans", "PT Sans", true));
        map.put("PTSansNarrow", new FontOption("PTSansNarrow", "PT Sans Narrow", true));
        map.put("PTSerif", new FontOption("PTSerif", "PT Serif"));
        map.put("RobotoMono", new FontOption("RobotoMono", "Roboto Mono"));
        map.put("roboto_regular", new FontOption("roboto_regular", "Roboto Regular", false));
        map.put("roboto_slab", new FontOption("roboto_slab", "Roboto Slab", false));
        map.put("Rokkitt", new FontOption("Rokkitt", "Rokkitt", true));
        map.put("Sacramento", new FontOption("Sacramento", "Sacramento"));
        map.put("Satisfy", new FontOption("Satisfy", "Satisfy", true));
        map.put("segoe_print", new FontOption("segoe_print", "Segoe Print", false));
        map.put("ShareTechMono", new FontOption("ShareTechMono", "Share Tech Mono", true));

        map.put("snell", new FontOption("snell", "Snell", false));

        map.put("SourceSansPro", new FontOption("SourceSansPro", "Source Sans Pro", true));
        map.put("SourceSerifPro", new FontOption("SourceSerifPro", "Source Serif Pro", true));

        map.put("SpecialElite", new FontOption("SpecialElite", "Special Elite"));

        map.put("Tangeriner", new FontOption("Tangeriner", "Tangeriner"));

        map.put("TitilliumWeb", new FontOption("TitilliumWeb", "Titillium Web", true));
        map.put("Ubuntu", new FontOption("Ubuntu", "Ubuntu"));
        map.put("UbuntuMono", new FontOption("UbuntuMono", "Ubuntu Mono"));
        map.put("YanoneKaffeesatz", new FontOption("YanoneKaffeesatz", "Yanone Kaffeesatz"));

        // The cache is set only after every option has been built; if any font fails to load, the
        // exception leaves the cache null and the next call rebuilds from scratch.
        Utility.cachedEntries = map;

        return map;
    }
}
