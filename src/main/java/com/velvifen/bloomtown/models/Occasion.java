package com.velvifen.bloomtown.models;

import com.orm.SugarRecord;

/**
 * A date to be reminded of, with the recipient's name.
 */
public class Occasion extends SugarRecord {
    private String occasionId;
    private String name;
    private String occasion;
    private String date;
    private String alarmId;

    public Occasion() {
    }

    /**
     * The date is in seconds since the epoch, and the alarm id is the reminder's request code.
     */
    public Occasion(String name, String occasion, String date, String alarmId) {
        this.name = name;
        this.occasion = occasion;
        this.date = date;
        this.alarmId = alarmId;
    }

    public String getOccasionId() {
        return occasionId;
    }

    public void setOccasionId(String occasionId) {
        this.occasionId = occasionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOccasion() {
        return occasion;
    }

    public void setOccasion(String occasion) {
        this.occasion = occasion;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAlarmId() {
        return alarmId;
    }
}
