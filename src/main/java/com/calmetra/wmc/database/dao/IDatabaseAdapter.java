package com.calmetra.wmc.database.dao;

import android.database.Cursor;

import java.util.List;

/**
 * Interface for the database adapters
 * 
 */

public interface IDatabaseAdapter {

	/**
	 * Method to add an object
	 * 
	 * @param obj
	 *            The object
	 */
	public void create(Object obj);

	/**
	 * Method to read all the objects
	 * 
	 * @return a list of objects
	 */
	public List<?> readAll();

	/**
	 * Method to get the object using a cursor
	 * 
	 * @param dbCursor
	 *            The cursor
	 * @return The object
	 */
	public Object cursorToObject(Cursor dbCursor);

	/**
	 * Method to update an object
	 * 
	 * @param obj
	 *            The object
	 */
	public void update(Object obj);

	/**
	 * Method to delete the object
	 * 
	 * @param obj
	 *            The object
	 */
	public boolean delete(Object obj);

	/**
	 * Method to read the object
	 * 
	 * @param id
	 *            The id of the object
	 */
	public Object read(int id);

	/**
	 * Method to get the number of objects
	 * 
	 * @return the number of objects
	 */
	public int count();

	/**
	 * Method to remove all objects
	 * 
	 * @return the number of rows deleted
	 */
	public int deleteAll();

}
