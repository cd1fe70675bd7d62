package com.syvolia.model;

/**
 * One server (area) of the API's server list.
 */
public class Area {
    public String name;
    public String subtitle;
    public String host;
    public String iconUrl;
}
