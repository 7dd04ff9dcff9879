package edu.umich.andykong.msfragger;

/**
 * One mass offset of mass_offset_file, with its allowed sites as a site table when it names any.
 */
public class DetailedMod {
    public final float mass;
    public final boolean hasSites;
    public final byte[] sites;

    public DetailedMod(float mass, byte[] sites) {
        this.mass = mass;
        this.hasSites = sites != null;
        this.sites = sites;
    }
}
