/*
 * Application subclass that keeps five fixed string keys in static fields and returns them through
 * static getters, so code can read them without a Context. Its lifecycle overrides only forward to
 * the superclass.
 */
package com.obtanor.atworkseries.doctor_v2.application;

import android.app.Application;

/**
 * <b>Class: </b>BaseApplication <br>
 * <b>Description: Application class of the app. Provides static access to the app's keys.</b> <br>
 * 
 */
public class BaseApplication extends Application {

	/**
	 * Each key is set when the class loads and is never reassigned here, so every getter always
	 * returns the same value.
	 */
	private static String keyOne = "KEY_ONE_PLACEHOLDER";
	private static String keyTwo = "KEY_TWO_PLACEHOLDER";
	private static String keyThree = "KEY_THREE_PLACEHOLDER";
	private static String keyFour = "KEY_FOUR_PLACEHOLDER";
	private static String keyFive = "KEY_FIVE_PLACEHOLDER";

	public static String getKeyOne() {
		return keyOne;
	}
	
	public static String getKeyTwo() {
		return keyTwo;
	}
	
	public static String getKeyThree() {
		return keyThree;
	}
	
	public static String getKeyFour() {
		return keyFour;
	}

	public static String getKeyFive() {
		return keyFive;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}



}
