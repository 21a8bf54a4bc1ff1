/*
 * Holds one drill's settings as a serializable value object: a name, a description, par and delay
 * times, a repetition count, a format, a final par time and an increment, a first delay, a
 * randomize flag and a randomize time, plus a checked flag and an id. Each getter and setter
 * passes its value straight through without checks, so negative numbers and null strings are
 * stored exactly as given. The public string constants are key names, one for each setting other
 * than id and checked, and nothing in this class reads them.
 */
package com.lantarel.dryfirepartimer.dialogs;

import java.io.Serializable;

/**
 * Every field is a primitive or a String, so Java serialization can write the whole object with no
 * custom handling.
 */
public class SharingDrill implements Serializable {

    /**
     * There is one key per setting, but key text and field names do not always match:
     * fldParTimeIncr holds ParTimeIncrement, and fldDelayFirstTime belongs to the field
     * delayTimeFirst.
     */
    public static final String fldDrillName = "DrillName";
    public static final String fldDrillDesc = "DrillDescription";
    public static final String fldParTime = "ParTime";
    public static final String fldDelayTime = "DelayTime";
    public static final String fldRepCount = "RepCount";
    public static final String fldDrillFormat = "DrillFormat";
    public static final String fldParTimeFinal = "ParTimeFinal";
    public static final String fldParTimeIncr = "ParTimeIncrement";
    public static final String fldDelayFirstTime = "DelayFirstTime";
    public static final String fldRandomize = "Randomize";
    public static final String fldRandomizeTime = "RandomizeTime";

    /**
     * Selection state. It is false until setChecked is called and has no key constant.
     */
    private boolean checked = false;
    /**
     * Starts at -1 rather than 0 and stays there until setId is called. It has no key constant.
     */
    private long id = -1;
    /**
     * Name and description start as null, not as empty text, so anything reading them through the
     * getters must handle null.
     */
    private String drillName = null;
    private String drillDescription = null;
    /**
     * Times are floats and counts are ints, and all of them are zero until set. No setter checks
     * their range or sign.
     */
    private float parTime = 0.0f;
    private float delayTime = 0.0f;
    private int repCount = 0;
    private int drillFormat = 0;
    private float parTimeFinal = 0.0f;
    private float parTimeIncr = 0.0f;
    private float delayTimeFirst = 0.0f;
    /**
     * The randomize setting is an int rather than a boolean. The default drills seeded into the
     * database use 0 and 1.
     */
    private int randomize = 0;
    private float randomizeTime = 0.0f;

    public float getRandomizeTime() {
        return randomizeTime;
    }

    public void setRandomizeTime(float randomizeTime) {
        this.randomizeTime = randomizeTime;
    }

    public String getDrillDescription() {
        return drillDescription;
    }

    public void setDrillDescription(String drillDescription) {
        this.drillDescription = drillDescription;
    }

    public float getParTime() {
        return parTime;
    }

    public void setParTime(float parTime) {
        this.parTime = parTime;
    }

    public float getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(float delayTime) {
        this.delayTime = delayTime;
    }

    public int getRepCount() {
        return repCount;
    }

    public void setRepCount(int repCount) {
        this.repCount = repCount;
    }

    public int getDrillFormat() {
      return drillFormat;
    }

    public void setDrillFormat(int drillFormat) {
      this.drillFormat = drillFormat;
    }

    public float getParTimeFinal() {
      return parTimeFinal;
    }

    public void setParTimeFinal(float parTimeFinal) {
      this.parTimeFinal = parTimeFinal;
    }

    public float getParTimeIncr() {
      return parTimeIncr;
    }

    public void setParTimeIncr(float parTimeIncr) {
      this.parTimeIncr = parTimeIncr;
    }

    public float getDelayTimeFirst() {
      return delayTimeFirst;
    }

    public void setDelayTimeFirst(float delayTimeFirst) {
      this.delayTimeFirst = delayTimeFirst;
    }

    public int getRandomize() {
      return randomize;
    }

    public void setRandomize(int randomize) {
      this.randomize = randomize;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getDrillName() {
        return drillName;
    }

    public void setDrillName(String drillName) {
        this.drillName = drillName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
