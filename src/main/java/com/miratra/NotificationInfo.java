package com.miratra;

import java.io.Serializable;

/**
 * One local notification. fireTime is in epoch seconds; repeatType 1–8 repeats, any other value
 * fires once. The tag is also the id of its status-bar entry.
 */
public class NotificationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title;
	public String message;
	public long fireTime;
	public int repeatType;
	public boolean useCustomSound;
	public String soundUri;
	public int tag;

	public NotificationInfo() {
	}

	public NotificationInfo(String title, String message, long fireTime, int repeatType, boolean useCustomSound, String soundUri, int tag) {
		this.title = title;
		this.message = message;
		this.fireTime = fireTime;
		this.repeatType = repeatType;
		this.useCustomSound = useCustomSound;
		this.soundUri = soundUri;
		this.tag = tag;
	}
}
