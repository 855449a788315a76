/*
 * Static integer register addresses for torque enable, LED, goal position, goal speed and present
 * position.
 */
package com.prinotra.sdk.connection.controlTable;

public class XL320 {

	public static final int ADDRESS_TORQUE_ENABLE = 24;

	public static final int ADDRESS_LED = 25;

	public static final int ADDRESS_GOAL_POSITION = 30;
	public static final int ADDRESS_GOAL_SPEED = 32;
	public static final int ADDRESS_PRESENT_POSITION = 37;
}
