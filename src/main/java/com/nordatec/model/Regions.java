/*
 * Lists the supported server regions, each bundling a flag drawable, a title string resource, an
 * application key, a region code, a base news value, news URLs and a tag. Code lookups go through
 * safeValueOf, which never throws and falls back to RU.
 */
package com.nordatec.model;

import com.nordatec.R;
import com.nordatec.timeline.FeedsFactory;

public enum Regions {

    RU(R.drawable.bg_region_rus, R.string.region_ru, "YOUR_RU_APPLICATION_ID", "ru", "4143", FeedsFactory.RU, "RUSSIA"),
    EU(R.drawable.bg_europe_flag, R.string.region_en, "YOUR_EU_APPLICATION_ID", "eu", "4163", FeedsFactory.EU, "EURO"),
    NA(R.drawable.bg_usa_flag, R.string.region_us, "YOUR_NA_APPLICATION_ID", "com", "4163", FeedsFactory.NA, "NAMERICA"),
    ASIA(R.drawable.bg_asia_flag, R.string.region_asia, "YOUR_ASIA_APPLICATION_ID", "asia", "4163", FeedsFactory.ASIA, "ASIA");


    private final int flag;
    private final int title;
    private final String key;
    private final String code;
    private final String baseNewsUrl;
    private final String[] newsUrls;
    private final String tag;

    /**
     * Argument order matches the constant lists above: flag, title, key, code, base news, news
     * URLs, tag.
     */
    Regions(int flag, int title, String key, String code, String baseNews, String[] newsUrls, String tag) {
        this.flag = flag;
        this.title = title;
        this.key = key;
        this.code = code;
        this.baseNewsUrl = baseNews;
        this.newsUrls = newsUrls;
        this.tag = tag;
    }

    public int title() {
        return title;
    }

    public int flag() {
        return flag;
    }

    public String code() {
        return code;
    }


    public String getKey() {
        return key;
    }

    public String getBaseNewsUrl() {
        return baseNewsUrl;
    }

    /**
     * Returns the stored array itself, so callers must not change its elements.
     */
    public String[] getNewsUrls() {
        return newsUrls;
    }


    public String getTag() {
        return tag;
    }

    /**
     * Matches on the code, not the enum name, with case-sensitive equals, and throws
     * IllegalArgumentException carrying the unmatched value.
     */
    private static Regions fromValue(String v) {
        for (Regions c : Regions.values()) {
            if (c.code.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    /**
     * Looks a region up by its code, falling back to RU.
     */
    public static Regions safeValueOf(String name){
        // Example: "com" gives NA, while "NA" or "EU" match no code and give RU, as does null.
        Regions regions;
        if(name == null){
            regions = RU;
        }else{
            try{
                regions = fromValue(name);
            }catch(IllegalArgumentException e){
                regions = RU;
            }
        }
        return regions;
    }
}
