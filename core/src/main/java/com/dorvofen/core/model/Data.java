package com.dorvofen.core.model;

/**
 *	A 'data' object returned in the response, it acts as a container for any
 * 	model classes that are returned.
 *
 */
public class Data<T> {

	/**
	 * The data contained in the "data" portion of the json 
	 */
	public T data;
	
}
