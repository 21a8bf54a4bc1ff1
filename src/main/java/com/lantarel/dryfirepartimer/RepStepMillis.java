/*
 * Builds the timing for a drill step as a list of reps, each with par time and delay in
 * milliseconds, and adds optional random changes to the delay. The constructor converts its
 * second-based arguments and builds the reps at once. The static BuildTimeLine then walks a whole
 * list of steps to fill in each rep's elapsed and remaining times. Getters convert back to seconds
 * or minutes for display.
 */
package com.lantarel.dryfirepartimer;

import java.util.ArrayList;
import java.util.Random;

public class RepStepMillis {
    private Random random;
    private ArrayList<RepMillis> reps;
    private long par_time, delay, delayFirst, delay_random;
    private int rep_count;
    boolean isFirstStep;

    /**
     * Each rep adds its rep_millis plus 30 ms. With two reps of 3000 and 2000 ms, running_millis
     * comes out as 3030 and 5060, and the backward pass gives countDown_millis of 5060 and 2030,
     * the time left including the rep itself.
     */
    public static void BuildTimeLine(ArrayList<RepStepMillis>Steps){
        //Build timeline
        int i,j;
        long millis=0;
        for (i=0;i<Steps.size();++i) {
            for (j = 0; j < Steps.get(i).getReps().size(); ++j) {
                millis+=Steps.get(i).getReps().get(j).rep_millis+30;
                Steps.get(i).getReps().get(j).running_millis=millis;
            }
        }
        millis=0;
        for (i=Steps.size()-1;i>=0;--i) {
            for (j = Steps.get(i).getReps().size()-1; j >=0; --j) {
                millis+=Steps.get(i).getReps().get(j).rep_millis+30;
                Steps.get(i).getReps().get(j).countDown_millis=millis;
            }
        }
    }

    /**
     * Timing for one rep. rep_millis is par_time plus delay; running_millis and countDown_millis
     * stay 0 until BuildTimeLine runs.
     */
    static class RepMillis{
        private long par_time=0L, delay=0L, rep_millis=0L, running_millis=0L, countDown_millis=0L;

        public float getCountDownMinutes() {
            return countDown_millis/1000F/60F;
        }

        public long getCountDownMillis() {
            return countDown_millis;
        }

        public float getRunningMinutes() {
            return running_millis/1000F/60F;
        }
        public float getRunningSeconds() {
            return running_millis/1000F;
        }

        public float getParTimeSeconds() {
            return par_time/1000F;
        }

        public float getDelaySeconds() {
            return delay/1000F;
        }

    }

    public RepStepMillis(float parTimeSeconds, int rep_count, float delayFirstSeconds,float delaySeconds, float delay_randomSeconds, boolean isFirstStep) {
        // Seconds become milliseconds through a float multiply and a cast that truncates, so 2.5 s
        // gives 2500 ms.
        this.par_time = (long) (parTimeSeconds*1000F);
        this.delay = (long) (delaySeconds*1000F);
        this.delayFirst=(long)(delayFirstSeconds*1000F);
        this.isFirstStep=isFirstStep;
        this.rep_count = rep_count;
        this.delay_random = (long)(delay_randomSeconds*1000F);
        random = new Random();
        buildReps();
    }

    public ArrayList<RepMillis> getReps() {
        return reps;
    }

    public float getParTimeSeconds() {
        return par_time/1000F;
    }
    public int getRepCount() {
        return rep_count;
    }

    void buildReps() {
        reps = new ArrayList<>();
        for (int i = 0; i < rep_count; i++) {
            RepMillis r = new RepMillis();
            r.par_time =par_time;
            // Only the first rep of a step flagged as first uses delayFirst; every other rep uses
            // delay.
            if (isFirstStep && i==0) r.delay=delayFirst;
            else r.delay = delay;

            // With a nonzero random amount, half the reps keep the base delay, a quarter get it
            // added and a quarter get it subtracted. For delay 3000, random 1000 and par 2500,
            // rep_millis is 5500, 6500 or 4500.
            if (delay_random != 0 && random.nextBoolean()) {
                if (random.nextBoolean())
                    r.delay += delay_random;
                else
                    r.delay -= delay_random;
            }
            r.rep_millis=r.par_time+r.delay;
            reps.add(r);
        }
    }

}
