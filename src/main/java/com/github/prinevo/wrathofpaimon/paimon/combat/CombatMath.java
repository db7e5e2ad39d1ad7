/*
 * Holds pure helpers for interpolation, geometry tests and encounter rules, all computed only from
 * their arguments. segmentBox and segmentDistanceSqr answer hit tests on segments, and mayChoose
 * gates the mercy choice on state, role, life, survival mode, range and sight.
 */
package com.github.prinevo.wrathofpaimon.paimon.combat;

import java.util.Arrays;

/** Side-effect-free formulas for timing, hitboxes, AI and choice rules. */
public final class CombatMath {
    private CombatMath() {}
    public static double clamp(double value,double min,double max){ return Math.max(min,Math.min(max,value)); }
    /**
     * Smoothstep on the clamped input: 0.25 gives 0.15625, 0.5 gives 0.5.
     */
    public static double smooth(double value){ double t=clamp(value,0,1); return t*t*(3-2*t); }

    public static double segmentDistanceSqr(double px,double py,double pz,double ax,double ay,double az,double bx,double by,double bz){
        double dx=bx-ax,dy=by-ay,dz=bz-az; double d=dx*dx+dy*dy+dz*dz;
        // t is the clamped projection of the point onto the segment, and a near-zero length
        // measures from the start point. The method returns a squared distance.
        double t=d<1.0e-9?0:clamp(((px-ax)*dx+(py-ay)*dy+(pz-az)*dz)/d,0,1);
        double ex=px-(ax+dx*t),ey=py-(ay+dy*t),ez=pz-(az+dz*t); return ex*ex+ey*ey+ez*ez;
    }

    /** Exact segment/AABB distance test: true when the segment comes within radius of the box. */
    public static boolean segmentBox(double ax,double ay,double az,double bx,double by,double bz,
            double minX,double minY,double minZ,double maxX,double maxY,double maxZ,double radius){
        double[] a={ax,ay,az}, d={bx-ax,by-ay,bz-az}, min={minX,minY,minZ}, max={maxX,maxY,maxZ};
        // Splits the parameter range [0,1] at every point where the segment crosses a box slab
        // plane, giving 2 ends plus at most 6 crossings.
        double[] dom=new double[8]; int n=0; dom[n++]=0; dom[n++]=1;
        for(int axis=0;axis<3;axis++) if(!(Math.abs(d[axis])<1.0e-12)){
            double e0=(min[axis]-a[axis])/d[axis], e1=(max[axis]-a[axis])/d[axis];
            if(e0>0&&e0<1) dom[n++]=e0; if(e1>0&&e1<1) dom[n++]=e1;
        }
        Arrays.sort(dom,0,n);
        for(int i=0;i<n-1;i++){
            double lo=dom[i],hi=dom[i+1],m=(lo+hi)*0.5,numer=0,denom=0;
            // Within each piece the same faces stay outside, so the midpoint picks them and the
            // squared distance becomes a quadratic in t.
            for(int a2=0;a2<3;a2++){ double p=a[a2]+d[a2]*m; if(p<min[a2]||p>max[a2]){ double target=p<min[a2]?min[a2]:max[a2]; numer+=d[a2]*(a[a2]-target); denom+=d[a2]*d[a2]; } }
            // The quadratic's minimum is clamped to the piece, and the exact distance is then
            // measured there.
            double t=denom>1.0e-12?clamp(-numer/denom,lo,hi):lo, dist=0;
            for(int a2=0;a2<3;a2++){ double p=a[a2]+d[a2]*t; double e=p-clamp(p,min[a2],max[a2]); dist+=e*e; }
            if(dist<=radius*radius+1.0e-10) return true;
        }
        return false;
    }
    public static double ringRadius(double age,double speed){return 1.1+Math.max(0,age)*speed;}
    /**
     * Rises to 1 at win and falls back to 0 at twice win, so win 10 with age 15 gives 0.5.
     */
    public static double wheelProgress(double age,double win){return age<=win?clamp(age/win,0,1):clamp(2-age/win,0,1);}
    /**
     * A sine arc that peaks mid-flight at 3.4 + 0.16 × distance, capped at 8 from a distance of
     * 28.75 on.
     */
    public static double flightHeight(double progress,double distance){return Math.sin(clamp(progress,0,1)*Math.PI)*Math.min(8,3.4+Math.max(0,distance)*.16);}
    public static boolean shouldUseTransit(double preparedDistance){return preparedDistance>=10;}
    public static double aggressionRecovery(boolean phaseTwo){return phaseTwo?3:6;}
    /**
     * Both arguments are squared: 30 from the corpse and 5 of displacement.
     */
    public static boolean leftCorpse(double corpseDistanceSqr,double displacementSqr){return corpseDistanceSqr>=900&&displacementSqr>=25;}
    public static boolean mayChoose(EncounterState state,boolean participant,boolean owner,boolean alive,boolean survival,double distanceSqr,boolean los){
        // 144 is a squared range of 12.
        return state==EncounterState.MERCY&&participant&&owner&&alive&&survival&&distanceSqr<=144&&los;
    }
}
