/*
 * Holds a user profile, with a shared static Current instance. It can be read from a Parcel, from
 * SharedPreferences or from a pipe-separated string, and written to a Parcel, to preferences or to
 * HTTP request parameters. Each of these paths covers a different set of fields, so a value saved
 * in one form may come back as its default in another.
 */
package com.elvato.plugin;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.loopj.android.http.RequestParams;

import java.io.Serializable;

public class UserInfo implements Parcelable ,Serializable {
    /**
     * Fixes the Java serialization identity, so it must stay the same for saved objects to load.
     */
    static final long serialVersionUID = 698869977017976807L;
    public int id;
    public String userName = "Unknown";
    public int maxSpeed = 150;
    public int age = 30;
    public float weight = 70;
    public int height = 170;
    public String email;
    public static UserInfo Current = new UserInfo();
    public boolean recorded = false;
    public char gender = 'M';
    public boolean acceptsNews = true;
    public int credits = 0;

    /**
     * Must read fields in exactly the order writeToParcel writes them. The recorded, acceptsNews
     * and credits fields are not parcelled, so they come back as their defaults.
     */
    protected UserInfo(Parcel in) {
        id = in.readInt();
        userName = in.readString();
        maxSpeed = in.readInt();
        age = in.readInt();
        weight = in.readFloat();
        height = in.readInt();
        gender = (char) in.readByte();
        email = in.readString();
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public UserInfo(){

    }

    public UserInfo(String name){
        userName = name;
    }

    /**
     * A missing name becomes "Tester", not the field default "Unknown". The id is not stored, so
     * it stays 0. Gender is stored as an int and cast back, so 'F' goes to 70 and back to 'F'.
     */
    public static void initFromPrefences(SharedPreferences prefs) {
        String name = prefs.getString("user_name", "Tester");
        UserInfo info = new UserInfo(name);
        Current= info;
        info.gender =(char) prefs.getInt("user_gender",info.gender);
        info.maxSpeed = prefs.getInt("user_max_speed",info.maxSpeed);
        info.weight = prefs.getFloat("user_weight",info.weight);
        info.age = prefs.getInt("user_age",info.age);
        // The "user_size" key holds the height.
        info.height = prefs.getInt("user_size",info.height);
        info.email = prefs.getString("user_email",info.email);
        info.acceptsNews = prefs.getBoolean("accepts_news",info.acceptsNews);
        info.credits = prefs.getInt("credits",info.credits);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(userName);
        dest.writeInt(maxSpeed);
        dest.writeInt(age);
        dest.writeFloat(weight);
        dest.writeInt(height);
        dest.writeByte((byte) gender);
        dest.writeString(email);
    }

    /**
     * Field order is id|name|maxSpeed|age|weight|height|gender|email, and missing trailing fields
     * keep their defaults. For example, "7|rider|40|25|60.5|165|F" leaves email null. A
     * non-numeric field throws NumberFormatException.
     */
    public static UserInfo deserialize(String serialized) {
        UserInfo info = new UserInfo();
        String[] p= serialized.split(MessagePrefixes.LIST_SEP_REG);
        if(p.length> 0)
            info.id = Integer.parseInt(p[0]);
        if(p.length> 1)
            info.userName = p[1];
        if(p.length> 2)
            info.maxSpeed = Integer.parseInt(p[2]);
        if(p.length> 3)
            info.age= Integer.parseInt(p[3]);
        if(p.length> 4)
            info.weight = Float.parseFloat(p[4]);
        if(p.length> 5)
            info.height = Integer.parseInt(p[5]);
        if(p.length> 6)
            info.gender = p[6].charAt(0);
        if(p.length> 7)
            info.email = p[7];
        return info;
    }

    /**
     * apply() saves in the background. Neither id nor recorded is stored.
     */
    public void persist(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_name", userName);
        editor.putInt("user_gender", gender);
        editor.putFloat("user_weight", weight);
        editor.putInt("user_size", height);
        editor.putInt("user_age", age);
        editor.putInt("user_max_speed", maxSpeed);
        editor.putString("user_email", email);
        editor.putBoolean("accepts_news", acceptsNews);
        editor.putInt("credits", credits);
        editor.apply();
    }

    /**
     * The keys differ from the preference keys ("mail", "allow_news"). Neither id nor credits is
     * sent.
     */
    public void fillHttpParams(RequestParams params) {
        params.put("mail", email);
        params.put("user_name", userName);
        params.put("user_gender", gender);
        params.put("user_weight", weight);
        params.put("user_size", height);
        params.put("user_age", age);
        params.put("user_max_speed", maxSpeed);
        params.put("allow_news", acceptsNews);
    }
}
