/*
 * Builds a fresh move object for the boss from a MoveId. CRIMSON_HORIZON returns early through
 * CrimsonHorizonVariant, so its case in the switch is never reached. Each other id is built by the
 * handler named in the table. FUNERAL_CONSTELLATION yields null, so callers must handle a null
 * move.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import com.github.prinevo.wrathofpaimon.paimon.combat.moves.BlackSunCollapseHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.BlazingEdictHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.CrimsonHorizonHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.CrimsonHorizonMaximumHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.FinalSentenceHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.HeavenbreakerRushHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.ImperialHaloBarrageHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.KneelHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.PhantomProcessionHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.RoyalCleaveChainHandler;
import com.github.prinevo.wrathofpaimon.paimon.combat.moves.SeraphicCometHandler;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;

public final class PaimonMoveFactory {
   private PaimonMoveFactory(){}
   public static PaimonMove create(PaimonEntity boss, MoveId id) {
      // Crimson Horizon picks its own variant before the table below is consulted
      if(id==MoveId.CRIMSON_HORIZON) return CrimsonHorizonVariant.create(boss);
      // A switch expression over an enum must cover every constant. Adding a MoveId value
      // therefore fails to compile until a case is added here.
      return switch(id){
         case ROYAL_CLEAVE_CHAIN -> new RoyalCleaveChainHandler(boss);
         case HEAVENBREAKER_RUSH -> new HeavenbreakerRushHandler(boss);
         case SERAPHIC_COMET -> new SeraphicCometHandler(boss);
         case BLACK_SUN_COLLAPSE -> new BlackSunCollapseHandler(boss);
         case CRIMSON_HORIZON -> new CrimsonHorizonHandler(boss);
         case IMPERIAL_HALO_BARRAGE -> new ImperialHaloBarrageHandler(boss);
         case HEAVENFALL_ARSENAL -> new BlazingEdictHandler(boss);
         case THRONEBREAKER -> new CrimsonHorizonMaximumHandler(boss);
         case KNEEL -> new KneelHandler(boss);
         case FINAL_SENTENCE -> new FinalSentenceHandler(boss);
         case PHANTOM_PROCESSION -> new PhantomProcessionHandler(boss);
         case FUNERAL_CONSTELLATION -> null;
      };
   }
}
