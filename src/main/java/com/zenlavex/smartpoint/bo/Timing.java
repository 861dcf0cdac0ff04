package com.zenlavex.smartpoint.bo;

import java.io.Serializable;

/**
 * One timer of an outlet: a row of the local table "timming" and a record of the device's table 3.
 * timmingNo counts from 1; -1 marks a group title row or a timing not yet saved.
 */
public class Timing implements Serializable {
    /**
     * Kept fixed so serialized Timings stay readable when fields are added.
     */
    private static final long serialVersionUID = 7391825546519047512L;
    private int timmingNo;
    private String name;
    /** Switch action: 1 on, 0 off. */
    private int value;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    /** Repeat mask: 0 once, bit 7 set plus Monday..Sunday in bits 0..6, 255 every day. */
    private int week;
    private String uid;
    /**
     * Kept on the phone only, never sent (0 on, 1 off). It starts at 1, the value a timing is saved
     * with, so a timing read back from the device compares equal to the one that was sent.
     */
    private int offFlag = 1;

    public int getTimmingNo() {
        return timmingNo;
    }

    public void setTimmingNo(int timmingNo) {
        this.timmingNo = timmingNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getWeek() {
        return week;
    }

    /**
     * E.g. Monday and Wednesday: 0x80 | 0x01 | 0x04 = 0x85 (133). Every day: 0x80 | 0x7F = 255.
     */
    public void setWeek(int week) {
        this.week = week;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getOffFlag() {
        return offFlag;
    }

    public void setOffFlag(int offFlag) {
        this.offFlag = offFlag;
    }

    @Override
    public String toString() {
        return "Timing [timmingNo=" + timmingNo + ", name=" + name + ", value=" + value + ", year=" + year + ", month=" + month + ", day=" + day + ", hour=" + hour + ", minute=" + minute + ", second=" + second + ", week=" + week + ", uid=" + uid + ", offFlag=" + offFlag + "]";
    }
}
