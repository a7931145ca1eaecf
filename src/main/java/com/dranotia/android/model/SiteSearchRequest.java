/*
 * Collects, per site id, a set of Eddystone namespace strings; getEddystoneUids returns the live
 * map and toString prints it.
 */
package com.dranotia.android.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SiteSearchRequest {

    private Map<String, HashSet<String>> eddystone_uids;

    public SiteSearchRequest() {
        this.eddystone_uids = new HashMap<String, HashSet<String>>();
    }

    public Map<String, HashSet<String>> getEddystoneUids() {
        return eddystone_uids;
    }

    /**
     * Replaces any existing set for the site and stores the caller's set itself, so later changes
     * to it show here.
     */
    public void setEddystoneUids(String site_id, HashSet<String> eddystone_uids) {
        this.eddystone_uids.put(site_id, eddystone_uids);
    }

    public void setEddystoneUids(String site_id, String namespace) {
        // Adds to the site's set, creating it on first use; adding "ns1" twice leaves one entry.
        if(this.eddystone_uids.containsKey(site_id)) {
            HashSet<String> namespaces = this.eddystone_uids.get(site_id);
            namespaces.add(namespace);
            this.eddystone_uids.put(site_id, namespaces);
        } else {
            HashSet<String> namespaces = new HashSet<String>();
            namespaces.add(namespace);
            this.eddystone_uids.put(site_id, namespaces);
        }
    }

    @Override
    public String toString() {
        return "SiteSearchRequest{" +
                "eddystone_uids=" + eddystone_uids +
                '}';
    }
}
