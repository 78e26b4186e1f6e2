/*
 * Plain data holder for a user's profile: an id, a device id and a username, a rank and a total
 * score, count and score pairs for apps, tracking and shares, and a list of learnt commands. Each
 * field has only a getter and setter, with no checks or derived values, so whoever fills the
 * object must keep the totals and the per-category pairs consistent.
 */
package com.melnevan.domain.model;

import java.util.List;

public class UserProfile {
	
	private String _id;
	private String deviceid;
    /**
     * The int fields read as 0 until they are set.
     */
    private int rank;
    private int score;
    private int app_count;
    private int app_score;
    private int tracking_count;
    private int tracking_score;
    private int share_count;
    private int share_score;

    private String username;

    public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getApp_count() {
		return app_count;
	}

	public void setApp_count(int app_count) {
		this.app_count = app_count;
	}

	public int getApp_score() {
		return app_score;
	}

	public void setApp_score(int app_score) {
		this.app_score = app_score;
	}

	public int getTracking_count() {
		return tracking_count;
	}

	public void setTracking_count(int tracking_count) {
		this.tracking_count = tracking_count;
	}

	public int getTracking_score() {
		return tracking_score;
	}

	public void setTracking_score(int tracking_score) {
		this.tracking_score = tracking_score;
	}

	public int getShare_count() {
		return share_count;
	}

	public void setShare_count(int share_count) {
		this.share_count = share_count;
	}

	public int getShare_score() {
		return share_score;
	}

	public void setShare_score(int share_score) {
		this.share_score = share_score;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The getter returns the same list reference that the setter stored, so a change made through
	 * either one shows in the profile.
	 */
	private List<Command> learnt;

	public List<Command> getLearnt() {
		return learnt;
	}

	public void setLearnt(List<Command> learnt) {
		this.learnt = learnt;
	}
}
