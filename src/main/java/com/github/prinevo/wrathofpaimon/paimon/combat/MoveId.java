/*
 * Lists every boss move with its phase (0 or 1), duration, cooldown, slug, display title and
 * whether it is an ultimate. Several constant names differ from their slugs; HEAVENBREAKER_RUSH,
 * for example, has the slug crownwheel_pursuit. decode turns an ordinal back into a move, and
 * parse accepts free text.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import java.util.Locale;

/** Move ids with their phase, timing and display metadata. */
public enum MoveId {
    ROYAL_CLEAVE_CHAIN(0,64,180,"royal_cleave_chain","Royal Cleave",false),
    HEAVENBREAKER_RUSH(0,92,205,"crownwheel_pursuit","Crownwheel Pursuit",false),
    SERAPHIC_COMET(0,124,280,"black_star_cascade","Black Star Cascade",false),
    FUNERAL_CONSTELLATION(0,108,300,"rancor_storm","Rancor Storm",false),
    BLACK_SUN_COLLAPSE(1,314,720,"black_sun_collapse","Black Sun Collapse",false),
    CRIMSON_HORIZON(0,276,300,"crimson_cross","Crimson Cross",false),
    IMPERIAL_HALO_BARRAGE(1,136,360,"storm_of_the_throne","Storm of the Throne",false),
    HEAVENFALL_ARSENAL(0,100,300,"blazing_edict","Blazing Edict",false),
    THRONEBREAKER(1,296,300,"crimson_horizon_maximum","Crimson Horizon Maximum!",false),
    PHANTOM_PROCESSION(1,130,410,"phantom_procession","Phantom Procession",false),
    KNEEL(1,238,1450,"kneel","Kneel — Crownless Edict",true),
    FINAL_SENTENCE(1,260,1800,"fractured_heaven","Fractured Heaven — Cathedral Rupture",true);

    public final int phase, duration, cooldown; public final String slug, title; public final boolean ultimate;
    MoveId(int phase,int duration,int cooldown,String slug,String title,boolean ultimate){this.phase=phase;this.duration=duration;this.cooldown=cooldown;this.slug=slug;this.title=title;this.ultimate=ultimate;}
    /**
     * Works on the ordinal, so reordering the constants changes the ids; any id out of range gives
     * ROYAL_CLEAVE_CHAIN.
     */
    public static MoveId decode(int v){MoveId[] all=values();return v>=0&&v<all.length?all[v]:ROYAL_CLEAVE_CHAIN;}
    /** Resolves a move from an alias, its slug, its enum name or its title. */
    public static MoveId parse(String text){
        // null becomes empty, and the key is lowercased and trimmed.
        String key=text==null?"":text.toLowerCase(Locale.ROOT).trim();
        // The lowercased constant names are matched before the slug loop, so they resolve even
        // when they differ from the slug.
        if(key.equals("heavenbreaker_rush")) return HEAVENBREAKER_RUSH;
        if(key.equals("seraphic_comet")) return SERAPHIC_COMET;
        if(key.equals("funeral_constellation")) return FUNERAL_CONSTELLATION;
        if(key.equals("black_sun_collapse")) return BLACK_SUN_COLLAPSE;
        if(key.equals("crimson_horizon")) return CRIMSON_HORIZON;
        if(key.equals("imperial_halo_barrage")) return IMPERIAL_HALO_BARRAGE;
        if(key.equals("heavenfall_arsenal")) return HEAVENFALL_ARSENAL;
        // Several spellings, with and without underscores, map to THRONEBREAKER.
        if(key.equals("crimson_horizon_maximum")||key.equals("crimsonhorizon_maximum")||key.equals("crimsonhorizonmaximum")||key.equals("crimson_horizon_maximun")||key.equals("crimsonhorizonmaximun")) return THRONEBREAKER;
        if(key.equals("final_sentence")) return FINAL_SENTENCE;
        // The title is compared against the untrimmed original text, ignoring case.
        for(MoveId id:values()) if(id.slug.equals(key)||id.name().equalsIgnoreCase(key)||id.title.equalsIgnoreCase(text)) return id;
        // Throws when nothing matches, including for null or empty input.
        throw new IllegalArgumentException(text);
    }
}
