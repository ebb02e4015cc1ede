/*
 * Keeps clans in a thread-safe in-memory map keyed by clan id, backed by the greenDAO clan table.
 * Writes go to both the map and the database, then call notifyUpdated with the action
 * "CLANS_UPDATED". Reads check the map first and fall back to the database, caching any hit.
 */
package com.nordatec.wg;

import com.nordatec.greendao.AbstractDaoManager;
import com.nordatec.greendao.GreenDaoHelper;
import com.nordatec.greendao.model.Clan;
import com.nordatec.greendao.model.ClanDao;
import com.nordatec.model.WGClan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClansManager extends AbstractDaoManager {
	
	private ClanDao clanDao = GreenDaoHelper.get().getDaoSession().getClanDao();
	
	private Map<Long, Clan> clans = Collections.synchronizedMap(new HashMap<Long, Clan>());
	
	private static ClansManager instanse = new ClansManager();
	
	public static synchronized ClansManager get() {
        if(instanse == null) {
            instanse = new ClansManager();
        }
        return instanse;
    }
  
    public void addClan(WGClan wgClan) {
    	Clan clan = wgClan.getAsGreenDaoModel();
    	clans.put(wgClan.getClanId(), clan);
    	clanDao.insertOrReplaceInTx(clan);
    	notifyUpdated();
    }
    
    /**
     * Batch form: fills the map through the private overload, then writes all clans in one
     * transaction and notifies once rather than once per clan.
     */
    public void addClans(Collection<WGClan> wgClans) {
    	List<Clan> clans = new ArrayList<Clan>();
    	for(WGClan clan : wgClans) {
    		Clan greenDaoClan = clan.getAsGreenDaoModel();
    		addClan(greenDaoClan);
    		clans.add(greenDaoClan);
    	}
    	clanDao.insertOrReplaceInTx(clans);
    	notifyUpdated();
    }
    
    private void addClan(Clan clan) {
    	clans.put(clan.getId(), clan);
    }
    
    public Clan getClan(long clanId) {
    	Clan clan = null;
    	// Id 0 is treated as no clan and returns null without a lookup.
    	if (clanId != 0) {
    		clan = clans.get(clanId);
            if (clan == null) {
                clan = clanDao.load(clanId);
                if (clan != null) {
                    addClan(clan);
                }
            }
        }
    	return clan;
    }

	@Override
	protected String getNotifyAction() {
		return "CLANS_UPDATED";
	}

}
