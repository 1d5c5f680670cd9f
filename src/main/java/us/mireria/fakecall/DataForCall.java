/*
 * Holds the settings for one fake call as a Serializable value: the caller's name and number,
 * photo and voice URIs, sound, vibration and call log switches, and a time. Fields are set only by
 * the full constructor and read through getters; the empty constructor leaves them null, false and
 * 0.
 */
package us.mireria.fakecall;

import java.io.Serializable;

public class DataForCall implements Serializable{
 private static final long serialVersionUID = 1L;
 private String name;
 private String phone;
 private String photoURI;
 private String voiceURI;
 private boolean sound;
 private boolean vibration;
 private boolean callLog;
 private long time;
 public DataForCall() {}
 public DataForCall(String name, String phone, String photoURI, String voiceURI, boolean sound, boolean vibration, boolean callLog, long time) {
  this.name = name;
  this.phone = phone;
  this.photoURI = photoURI;
  this.voiceURI = voiceURI;
  this.sound = sound;
  this.vibration = vibration;
  this.callLog = callLog;
  this.time = time;
 }
 public String getName() {return name;}
 public String getPhone() {return phone;}
 public String getPhotoURI() {return photoURI;}
 public String getVoiceURI() {return voiceURI;}
 public boolean isSound() {return sound;}
 public boolean isVibration() {return vibration;}
 public boolean isCallLog() {return callLog;}
 public long getTime() {return time;}
 public static long getSerialversionuid() {return serialVersionUID;}
}
