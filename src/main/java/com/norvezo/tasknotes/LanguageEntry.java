/*
 * Holds language choices as pairs of a display name and a language code, with static helpers that
 * look entries up by position. getLanguages builds the fixed list, and getNames turns it into
 * display strings in the same order. indexOfCode and indexOfEntry find an entry's position, so an
 * index found in one list selects the matching item in the other. Every helper swallows exceptions
 * and falls back to -1 or a partly filled list instead of throwing.
 */
package com.norvezo.tasknotes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LanguageEntry {
    /**
     * Text shown to users: the English name, then a hyphen, then the native name.
     */
    private String displayName;
    /**
     * A language tag, mostly a two- or three-letter code; zh-TW also carries a region.
     */
    private String code;

    public LanguageEntry(String displayName, String code) {
        this.displayName = displayName;
        this.code = code;
    }

    /**
     * A linear scan that returns the first position whose code equals the argument exactly, with
     * case counting; a null argument never matches. A null list, an entry with a null code, or no
     * match all yield -1. For example, searching "fr" in getLanguages() returns 22.
     */
    public static int indexOfCode(List<LanguageEntry> list,String code){
        int i=-1;
        try{
            i=0;
            for(LanguageEntry e:list){
                if(e.getCode().equals(code)) return i;
                i++;
            }
        }
        catch (Exception err){
            return -1;
        }
        return -1;
    }

    /**
     * Same scan as indexOfCode, but both the code and the display name must be equal. For example,
     * ("English", "en") returns 18, while ("English", "fr") returns -1.
     */
    public static int indexOfEntry(List<LanguageEntry> list,String displayName, String code){
        int i=-1;
        try{
            i=0;
            for(LanguageEntry e:list){
                if(e.getCode().equals(code)&&e.getDisplayName().equals(displayName)) return i;
                i++;
            }
        }
        catch (Exception err){
            return -1;
        }
        return -1;
    }

    /**
     * Returns the display names in list order, so position i here is entry i in the list. If the
     * list is null or an entry throws, the names gathered so far are returned, possibly none.
     */
    public static ArrayList<String> getNames(List<LanguageEntry> list){
        ArrayList<String> names = new ArrayList<>();
        try{
            for(LanguageEntry e:list){
                names.add(e.getDisplayName());
            }
        }
        catch (Exception err){

        }
        return names;
    }

    /**
     * Builds a new list on each call, with 74 entries in alphabetical order of their English
     * names, so a caller can change the returned list without affecting later calls.
     */
    public static List<LanguageEntry> getLanguages(){
        List<LanguageEntry> languages = new ArrayList<>();
        try{
            languages.add(new LanguageEntry("Afrikaans-Afrikaans","af"));
            languages.add(new LanguageEntry("Albanian-shqip","sq"));
            languages.add(new LanguageEntry("Amharic-አማርኛ","am"));
            languages.add(new LanguageEntry("Arabic-العربية","ar"));
            languages.add(new LanguageEntry("Armenian-Հայերեն","hy"));
            languages.add(new LanguageEntry("Azerbaijani-azərbaycan","az"));
            languages.add(new LanguageEntry("Bangla-বাংলা","bn"));
            languages.add(new LanguageEntry("Basque-euskara","eu"));
            languages.add(new LanguageEntry("Belarusian-Беларуская","be"));
            languages.add(new LanguageEntry("Bulgarian-български","bg"));
            languages.add(new LanguageEntry("Burmese-ဗမာ","my"));
            languages.add(new LanguageEntry("Catalan-català","ca"));
            languages.add(new LanguageEntry("Chinese-中文","zh"));
            languages.add(new LanguageEntry("Chinese (Traditional)-中文(台灣)","zh-TW"));
            languages.add(new LanguageEntry("Croatian-hrvatski","hr"));
            languages.add(new LanguageEntry("Czech-čeština","cs"));
            languages.add(new LanguageEntry("Danish-dansk","da"));
            languages.add(new LanguageEntry("Dutch-Nederlands","nl"));
            languages.add(new LanguageEntry("English","en"));
            languages.add(new LanguageEntry("Estonian-eesti","et"));
            languages.add(new LanguageEntry("Filipino-Filipino","fil"));
            languages.add(new LanguageEntry("Finnish-suomi","fi"));
            languages.add(new LanguageEntry("French-français","fr"));
            languages.add(new LanguageEntry("Galician-galego","gl"));
            languages.add(new LanguageEntry("Georgian-ქართული","ka"));
            languages.add(new LanguageEntry("German-Deutsch","de"));
            languages.add(new LanguageEntry("Greek-Ελληνικά","el"));
            languages.add(new LanguageEntry("Gujarati-ગુજરાતી","gu"));
            // Hebrew appears under both he and iw, and Indonesian below under both id and in, the
            // newer and older ISO codes, so either form of a code is found. The code in
            // parentheses keeps the display names distinct.
            languages.add(new LanguageEntry("Hebrew (he)-עִברִית","he"));
            languages.add(new LanguageEntry("Hebrew (iw)-עִברִית","iw"));
            languages.add(new LanguageEntry("Hindi-हिन्दी","hi"));
            languages.add(new LanguageEntry("Hungarian-magyar","hu"));
            languages.add(new LanguageEntry("Icelandic-íslenska","is"));
            languages.add(new LanguageEntry("Indonesian (id)-Indonesia","id"));
            languages.add(new LanguageEntry("Indonesian (in)-Indonesia","in"));
            languages.add(new LanguageEntry("Italian-italiano","it"));
            languages.add(new LanguageEntry("Japanese-日本語","ja"));
            languages.add(new LanguageEntry("Kannada-ಕನ್ನಡ","kn"));
            languages.add(new LanguageEntry("Kazakh-қазақ тілі","kk"));
            languages.add(new LanguageEntry("Khmer-ខ្មែរ","km"));
            languages.add(new LanguageEntry("Korean-한국어","ko"));
            languages.add(new LanguageEntry("Kyrgyz-кыргызча","ky"));
            languages.add(new LanguageEntry("Lao-ລາວ","lo"));
            languages.add(new LanguageEntry("Latvian-latviešu","lv"));
            languages.add(new LanguageEntry("Lithuanian-lietuvių","lt"));
            languages.add(new LanguageEntry("Luxembourgish-Lëtzebuergesch","lb"));
            languages.add(new LanguageEntry("Macedonian-македонски","mk"));
            languages.add(new LanguageEntry("Malay-Melayu","ms"));
            languages.add(new LanguageEntry("Malayalam-മലയാളം","ml"));
            languages.add(new LanguageEntry("Marathi-मराठी","mr"));
            languages.add(new LanguageEntry("Mongolian-монгол","mn"));
            languages.add(new LanguageEntry("Nepali-नेपाली","ne"));
            languages.add(new LanguageEntry("Norwegian-norsk","no"));
            languages.add(new LanguageEntry("Persian-فارسی","fa"));
            languages.add(new LanguageEntry("Polish-polski","pl"));
            languages.add(new LanguageEntry("Portuguese-português","pt"));
            languages.add(new LanguageEntry("Punjabi-ਪੰਜਾਬੀ","pa"));
            languages.add(new LanguageEntry("Romanian-română","ro"));
            languages.add(new LanguageEntry("Russian-русский","ru"));
            languages.add(new LanguageEntry("Serbian-srpski","sr"));
            languages.add(new LanguageEntry("Sinhala-සිංහල","si"));
            languages.add(new LanguageEntry("Slovak-slovenčina","sk"));
            languages.add(new LanguageEntry("Slovenian-slovenščina","sl"));
            languages.add(new LanguageEntry("Spanish-español","es"));
            languages.add(new LanguageEntry("Swahili-Kiswahili","sw"));
            languages.add(new LanguageEntry("Swedish-svenska","sv"));
            languages.add(new LanguageEntry("Tamil-தமிழ்","ta"));
            languages.add(new LanguageEntry("Telugu-తెలుగు","te"));
            languages.add(new LanguageEntry("Thai-ไทย","th"));
            languages.add(new LanguageEntry("Turkish-Türkçe","tr"));
            languages.add(new LanguageEntry("Ukrainian-українська","uk"));
            languages.add(new LanguageEntry("Urdu-اُردو","ur"));
            // Written with Unicode escapes that include a combining accent, so the name is built
            // from separate code points instead of precomposed characters.
            languages.add(new LanguageEntry("Vietnamese-Ti\u00ea\u0301ng Vi\u1ec7t","vi"));
            languages.add(new LanguageEntry("Zulu-isiZulu","zu"));
        }
        catch (Exception e){

        }
        return languages;
    }

    public String getCode(){ return code;}

    public String getDisplayName(){ return displayName;}
}
