/*
 * Resolves news stream sources from the current session's region, giving an empty base URL or an
 * empty array when no region is set; it also holds the fixed stream id lists RU, NA, EU and ASIA.
 */
package com.nordatec.timeline;

import com.nordatec.model.Regions;
import com.nordatec.wg.WGUserSession;

public class FeedsFactory {

    public static String[] RU = {"4127", "4128", "4129", "4130", "4131"};

    public static String[] NA = {"4158", "4159", "4160", "4161", "4162"};

    public static String[] EU = {"4164", "4165", "4166", "4161", "4162"};

    public static String[] ASIA = {"4170", "4171", "4172", "4161", "4162"};


    public static String getBase(){
        Regions region = WGUserSession.get().getRegion();
        return region == null ? "" : region.getBaseNewsUrl();
    }


    public static String[] getSelectable() {
        Regions region = WGUserSession.get().getRegion();
        return region == null ? new String[0] : region.getNewsUrls();
    }

}
