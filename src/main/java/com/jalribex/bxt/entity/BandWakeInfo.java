/*
 * Adds up the steps, distance and calories of a list of band activity records. It keeps overall
 * totals and separate walking and running totals. Everything is worked out once in the
 * constructor, and the setters can overwrite the results afterwards.
 */
package com.jalribex.bxt.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 清醒详细信息
 *
 */
public class BandWakeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    // 全部信息
    private int steps = 0;
    private int distances = 0;
    private int calories = 0;
    // 走路信息
    private int walkSteps = 0;
    private int walkDistances = 0;
    private int walkCalories = 0;
    // 跑步信息
    private int runSteps = 0;
    private int runDistances = 0;
    private int runCalories = 0;

    /**
     * A null or empty list leaves every total at zero.
     */
    public BandWakeInfo(List<BandActivity> activities) {
        if (null != activities && activities.size() > 0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                BandActivity activity = activities.get(i);
                int status = activity.getType();
                int step = activity.getSteps();
                int distance = activity.getDistance();
                int calorie = activity.getCalories();
                // Entries with zero or negative steps are skipped entirely, so their distance and
                // calories are never counted either.
                if (step > 0) {
                    // 全部信息
                    steps += step;
                    distances += distance;
                    calories += calorie;
                    // Only types 11 to 19 are split out. Type 12 counts as running and the other
                    // eight count as walking. For example, type 12 with 100 steps adds 100 to both
                    // steps and runSteps, while type 5 with 10 steps adds only to steps. The
                    // overall totals can therefore exceed walking plus running.
                    if (status > 10 && status < 20) {
                        if (status == 12) {// 跑步
                            runSteps += step;
                            runDistances += distance;
                            runCalories += calorie;
                        } else {// 走路
                            walkSteps += step;
                            walkDistances += distance;
                            walkCalories += calorie;
                        }
                    }
                }
            }
        }
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getDistances() {
        return distances;
    }

    public void setDistances(int distances) {
        this.distances = distances;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    public void setWalkSteps(int walkSteps) {
        this.walkSteps = walkSteps;
    }

    public int getWalkDistances() {
        return walkDistances;
    }

    public void setWalkDistances(int walkDistances) {
        this.walkDistances = walkDistances;
    }

    public int getWalkCalories() {
        return walkCalories;
    }

    public void setWalkCalories(int walkCalories) {
        this.walkCalories = walkCalories;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public void setRunSteps(int runSteps) {
        this.runSteps = runSteps;
    }

    public int getRunDistances() {
        return runDistances;
    }

    public void setRunDistances(int runDistances) {
        this.runDistances = runDistances;
    }

    public int getRunCalories() {
        return runCalories;
    }

    public void setRunCalories(int runCalories) {
        this.runCalories = runCalories;
    }
}
