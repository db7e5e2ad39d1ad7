/*
 * Orders the encounter stages by ordinal; decode maps ids back to them and gives WAITING for any
 * id out of range.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

public enum EncounterState {
    WAITING, PHASE_ONE, FALLING, MERCY, ABANDONED, REVIVING, PHASE_TWO, SPARING, FRIENDLY;
    public boolean fighting(){return this==PHASE_ONE||this==PHASE_TWO;}
    public boolean fallen(){return this==FALLING||this==MERCY||this==ABANDONED;}
    public static EncounterState decode(int id){return id>=0&&id<values().length?values()[id]:WAITING;}
}
