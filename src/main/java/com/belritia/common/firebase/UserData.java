/*
 * Holds one device record in the form the Firebase Realtime Database maps to and from through its
 * getters and setters. The no-argument constructor serves reads, and the full constructor builds a
 * new record. lockStatus crosses into the database as its enum name string, and lastUpd keeps a
 * formatted text copy in lastUpdS.
 */
package com.belritia.common.firebase;

import android.os.Build;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Stored properties with no matching field are ignored when reading.
 */
@IgnoreExtraProperties
public class UserData {
    private String idDevice;
    private String idApp;
    private String name;
    private String email;
    private String device;
    private int osVer;
    private String appVer;
    private int premium;
    private int countDemo;
    private int countPlay;
    /**
     * Kept as an enum in memory; the database sees only the string from getLockStatus.
     */
    private LockStatus lockStatus;
    private long lastUpd;
    private String lastUpdS;
    private String comments;


    public String getAppVer() {
        return appVer;
    }

    public String getComments() {
        return comments;
    }

    public int getCountDemo() {
        return countDemo;
    }

    public int getCountPlay() {
        return countPlay;
    }

    public String getDevice() {
        return device;
    }

    public String getEmail() {
        return email;
    }

    public String getIdApp() {
        return idApp;
    }

    public String getIdDevice() {
        return idDevice;
    }

    public long getLastUpd() {
        return lastUpd;
    }

    public String getLastUpdS() {
        return lastUpdS;
    }

    /**
     * Returns the enum name, or null when unset, so the database stores a plain string.
     */
    public String getLockStatus() {
        if(lockStatus==null) return null;
        return lockStatus.name();
    }

    /**
     * Excluded from mapping, so the enum getter does not add a second property next to lockStatus.
     */
    @Exclude
    public LockStatus getLockStatusVal() {
        return lockStatus;
    }

    public String getName() {
        return name;
    }

    public int getOsVer() {
        return osVer;
    }

    public int getPremium() {
        return premium;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCountDemo(int countDemo) {
        this.countDemo = countDemo;
    }

    public void setCountPlay(int countPlay) {
        this.countPlay = countPlay;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdApp(String idApp) {
        this.idApp = idApp;
    }

    public void setIdDevice(String idDevice) {
        this.idDevice = idDevice;
    }

    /**
     * Also rewrites lastUpdS as day/month/year time text in local time, so the two stay consistent
     * when set through this method.
     */
    public void setLastUpd(long lastUpd) {
        this.lastUpd = lastUpd;
        this.lastUpdS = android.text.format.DateFormat.format("dd/MM/yyyy HH:mm:ss", new java.util.Date(lastUpd)).toString();
    }

    public void setLastUpdS(String lastUpdS) {
        this.lastUpdS = lastUpdS;
    }

    /**
     * Null clears the status; LockStatus.valueOf throws IllegalArgumentException for a name that
     * matches no constant.
     */
    public void setLockStatus(String value) {
        if(value==null) {
            lockStatus = null;
        } else
            lockStatus = LockStatus.valueOf(value);
    }

    public void setLockStatusEnum(LockStatus value) {
        this.lockStatus = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOsVer(int osVer) {
        this.osVer = osVer;
    }

    public void setPremium(int premium) {
        this.premium = premium;
    }

    /**
     * Needed by the database mapping, which creates the object first and then fills it through
     * setters.
     */
    public UserData() {
    }

    @Override
    public String toString() {
        String out = "";
        out += "idDevice: "+idDevice+"\n";
        out += "idApp: "+idApp+"\n";
        out += "name: "+name+"\n";
        out += "email: "+email+"\n";
        out += "device: "+device+"\n";
        out += "osVer: "+osVer+"\n";
        out += "appVer: "+appVer+"\n";
        out += "countDemo: "+countDemo+"\n";
        out += "countPlay: "+countPlay+"\n";
        out += "lockStatus: "+lockStatus+"\n";
        // Dates here are month first, unlike lastUpdS, and premium, lastUpdS and comments are left
        // out.
        String sDate= android.text.format.DateFormat.format("MM/dd/yyyy HH:mm:ss", new java.util.Date(lastUpd)).toString();
        out += "lastUpd: "+sDate;
        return out;
    }

    /**
     * osVer comes from the running SDK level, and name, email and comments start empty rather than
     * null. lastUpdS is formatted from lastUpd in the same way as in setLastUpd.
     */
    public UserData(String idDevice, String idApp, String device, String appVer, int premium, int countDemo, int countPlay, LockStatus lockStatus, long lastUpd) {
        this.idDevice = idDevice;
        this.idApp = idApp;
        this.device = device;
        this.appVer = appVer;
        this.premium = premium;
        this.countDemo = countDemo;
        this.countPlay = countPlay;
        this.lockStatus = lockStatus;
        this.lastUpd = lastUpd;
        this.osVer = Build.VERSION.SDK_INT;
        this.lastUpdS = android.text.format.DateFormat.format("dd/MM/yyyy HH:mm:ss", new java.util.Date(lastUpd)).toString();
        this.name = "";
        this.email = "";
        this.comments = "";
    }

}
