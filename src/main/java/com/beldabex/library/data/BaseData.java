package com.beldabex.library.data;

/**
 * One entry of an ad list in the init response.
 */
public class BaseData {
	/**
	 * In putAdInfo, code and packageName of one entry take the same position in their two joined
	 * lists.
	 */
	public String code;
	public String packageName;
}
