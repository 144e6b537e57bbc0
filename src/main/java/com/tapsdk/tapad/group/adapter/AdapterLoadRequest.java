/*
 * Base load parameters. The banner and feed loaders take it directly, and the interstitial, reward
 * and splash requests wrap it as their base. The class is not final, but all its fields are final
 * and set only in the constructor.
 */
package com.tapsdk.tapad.group.adapter;

public class AdapterLoadRequest {
    public final String codeBitId;
    public final int width;
    public final int height;
    public final int loadCount;
    public final boolean preload;
    public final long minaId;
    public final String query;
    public final String metadata;

    public AdapterLoadRequest(String codeBitId, int width, int height, int loadCount, boolean preload,
                              long minaId, String query, String metadata) {
        this.codeBitId = codeBitId;
        this.width = width;
        this.height = height;
        this.loadCount = loadCount;
        this.preload = preload;
        this.minaId = minaId;
        this.query = query;
        this.metadata = metadata;
    }
}
