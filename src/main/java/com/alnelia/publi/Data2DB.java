/*
 * Stores Serializable objects and plain name/value strings in a local SQLite database with two
 * tables: objects holds an id, a class name and the serialized bytes, and values holds text under
 * a name. A save deletes any earlier row with the same key and then inserts, inside one
 * transaction, so each non-empty key keeps one row. Objects come back by id and class, or as every
 * object of one class, through Java deserialization. Each public method opens its own database
 * from the shared helper and closes it before returning.
 */
package com.alnelia.publi;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class Data2DB
{
	/**
	 * Created once per instance; every method gets its database from it and closes that database
	 * when done.
	 */
	private SQLiteOpenHelper dbHelper;

	/**
	 * Contract for storable objects: getO2DBID gives the value written to the id column, and
	 * beforeSerialize runs just before each object's bytes are taken.
	 */
	public interface Object extends Serializable {		
		public String getO2DBID();
		public void beforeSerialize();
	}
	
	public Data2DB(Context context) {
		// Schema version 1; raising the version runs onUpgrade, which drops both tables and every
		// stored row before recreating them.
		this.dbHelper = new SQLiteOpenHelper(context, "data2db", null, 1) {
			@Override
	        public void onCreate(SQLiteDatabase db) {
	        	// Column order id, class, content matters, because the loaders read the blob from
	        	// SELECT * by index 2.
	        	db.execSQL("CREATE TABLE objects (id VARCHAR(32), class VARCHAR(64) NOT NULL, content BLOB)");
	        	db.execSQL("CREATE INDEX id_index ON objects (id);");
	        	db.execSQL("CREATE INDEX class_index ON objects (class);");
	        	
	        	// The table name is back-quoted everywhere because VALUES is an SQL keyword.
	        	db.execSQL("CREATE TABLE `values` (name VARCHAR(32), value TEXT)");
	        	db.execSQL("CREATE INDEX name_index ON `values` (name);");
	        }

	        @Override
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        	db.execSQL("DROP TABLE IF EXISTS objects");
	        	db.execSQL("DROP TABLE IF EXISTS `values`");
	        	onCreate(db);
	        }
		};
	}

	/**
	 * Replaces the value under name by a delete and an insert in one transaction, and returns true
	 * only when the insert yields a row id. An exception is swallowed and gives false, but the
	 * finally block still marks the transaction successful, so the delete is committed then too.
	 */
	public boolean save(String name, String value) {		
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		DatabaseUtils.InsertHelper holder = new DatabaseUtils.InsertHelper(db, "`values`");
		
		int nameColumn = holder.getColumnIndex("name");
        int valueColumn = holder.getColumnIndex("value");
        
        long result = -1;
        
        try {
            db.setLockingEnabled(false);
            db.beginTransaction();
            db.execSQL("DELETE FROM `values` WHERE name = ?", new String[] { String.valueOf(name) });
            
            holder.prepareForInsert();
            
            holder.bind(nameColumn, name);
            holder.bind(valueColumn, value);
            result = holder.execute();

        } catch (Exception e) {
             
        }
        finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.setLockingEnabled(true);
            holder.close();
            db.close();
        }
        
        return result != -1;
	}
	
	public boolean save(Object object) {
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(object);
		
		return this.save(list);
	}
	
	/**
	 * Saves the batch in one transaction: for each object, beforeSerialize runs, any row with the
	 * same non-empty id is deleted, and the bytes are inserted with the runtime class name. The
	 * first failed insert stops the loop, and an IOException from serialization sets result to -1.
	 * An empty list leaves result at -1, so it returns false with nothing written.
	 */
	public boolean save(ArrayList<? extends Object>array) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		DatabaseUtils.InsertHelper holder = new DatabaseUtils.InsertHelper(db, "objects");
		
		int idColumn = holder.getColumnIndex("id");
        int classColumn = holder.getColumnIndex("class");
        int contentColumn = holder.getColumnIndex("content");

        long result = -1;
        
        try {
            db.setLockingEnabled(false);
            db.beginTransaction();
    				    	
            for (Object object : array) {
            	object.beforeSerialize();
        		
        		// An object with a null or empty id replaces nothing, so each save adds another
        		// row for it.
        		if(object.getO2DBID() != null && !object.getO2DBID().equals("")) {
    	            db.execSQL("DELETE FROM objects WHERE id = ?", new String[] { object.getO2DBID() });
        		}
    	        
    			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    			// Serializes the whole graph reachable from the object; a non-Serializable field
    			// makes writeObject throw NotSerializableException, an IOException, which fails
    			// the batch.
    			ObjectOutput out = new ObjectOutputStream(outputStream);
    			out.writeObject(object);
    			out.close();
	        
	            holder.prepareForInsert();
	            
	            holder.bind(idColumn, object.getO2DBID());
	            // The runtime class name is what the loaders match, so a subclass instance is
	            // found only by loading with that subclass.
	            holder.bind(classColumn, object.getClass().getName());
	            holder.bind(contentColumn, outputStream.toByteArray());
	            result = holder.execute();
	            if (result == -1) {
	            	break;
	            }
            }                   
            
            // committed only once every object is saved
            if (result != -1) {
            	db.setTransactionSuccessful();
            }
        } catch (IOException e) {
           Log.e("Message save error", e.getMessage());
           result = -1;
        }
        finally {
            db.endTransaction();
            db.setLockingEnabled(true);
            holder.close();
            db.close();
        }
        
        return result != -1;
	}
	
	/**
	 * Returns the text from column 1 of the values row saved under name, or null when no row
	 * matches.
	 */
	public String load(String name) {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		
        String selectQuery = "SELECT * FROM `values` WHERE name = ? LIMIT 1";
         
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(name) });
        try {
	        if(cursor != null && cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	name = cursor.getString(1);
	            cursor.close();
	        	
	            // Set to null after closing so the finally block does not close it a second time.
	            cursor = null;
	        	
	            db.close();
	        	
	        	return name;
	        }
        }
        finally
        {
        	if(cursor != null) {
        		try
        		{
        			cursor.close();
        		}
        		catch (Exception ignore) 
        		{}
    		}
        }
		
		db.close();

    	return null;
	}
	
	/**
	 * Returns the object saved with this id under exactly theClass's name, or null when no row
	 * matches or deserialization fails.
	 */
	public Object load(String name, Class<?> theClass) {
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		
        String selectQuery = "SELECT * FROM objects WHERE id = ? AND class = ? LIMIT 1";
         
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(name), theClass.getName() });
        try {
	        if(cursor != null && cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	
	        	try {
		        	// Column 2 is content; if the stored class cannot be loaded or no longer
		        	// matches, the exception is swallowed and control reaches the null return.
		        	ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(2)));
		        	Object readObject = (Object) objectInputStream.readObject();
		        	objectInputStream.close();
		            
		        	db.close();
		        	
		        	return readObject;
	        	} catch (ClassNotFoundException e) {
	        	
	        	} catch (IOException e) {
	            
	        	}
	        }
        }
        finally
        {
        	if(cursor != null) {
        		try
        		{
        			cursor.close();
        		}
        		catch (Exception ignore) 
        		{}
    		}
        }
		
		db.close();

    	return null;
	}
	
	/**
	 * Returns every object stored under exactly this class name, in query order; rows that fail to
	 * deserialize are skipped, and no match gives an empty list, never null.
	 */
	public ArrayList<? extends Object>load(Class<?> theClass) {
		ArrayList<Object>list = new ArrayList<Object>();
		
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		
        String selectQuery = "SELECT * FROM objects WHERE class = \"" + theClass.getName() + "\"";
         
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
	        if(cursor != null && cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	
	        	while (cursor.isAfterLast() == false) {
		        	try {
		        		ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(2)));
			        	Object readObject = (Object) objectInputStream.readObject();
			        	objectInputStream.close();
			            
			        	list.add(readObject);
		        	} catch (ClassNotFoundException e) {
		        	
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        	}
		        	
		        	// Runs after a failed row as well, so one unreadable blob does not stop the
		        	// loop.
		        	cursor.moveToNext();
	        	}
	        }
        }
        finally
        {
        	if(cursor != null) {
        		try
        		{
        			cursor.close();
        		}
        		catch (Exception ignore) 
        		{}
    		}
        }
		
		db.close();

    	return list;
	}	
	
	/**
	 * Empties both tables in one transaction; the tables themselves remain.
	 */
	public void clear() {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            db.setLockingEnabled(false);
            db.beginTransaction();
            
            db.execSQL("DELETE FROM objects");
            db.execSQL("DELETE FROM `values`");
        } catch (Exception e) {
        	
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.setLockingEnabled(true);
            
            db.close();
        }
	}
	
	/**
	 * Uses the object's current id and runtime class, so an object with a null or empty id stays
	 * stored.
	 */
	public void delete(Object object) {
		this.delete(object.getO2DBID(), object.getClass());
	}
	
	public void delete(String name)
	{
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            db.setLockingEnabled(false);
            db.beginTransaction();
            
            db.execSQL("DELETE FROM `values` WHERE name = ?", new String[] { String.valueOf(name) });
        } catch (Exception e) {
        	
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.setLockingEnabled(true);
            
            db.close();
        }
	}
	
	/**
	 * Removes the object with this id and class name; a null or empty id returns at once without
	 * opening the database.
	 */
	public void delete(String name, Class<?> theClass)
	{
		if(name != null && !name.equals("")) {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();

	        try {
	            db.setLockingEnabled(false);
	            db.beginTransaction();
	            
	            db.execSQL("DELETE FROM objects WHERE id = ? AND class = ?", new String[] { name, theClass.getName() });
	        } catch (Exception e) {
	        	
	        } finally {
	            db.setTransactionSuccessful();
	            db.endTransaction();
	            db.setLockingEnabled(true);
	            
	            db.close();
	        }
		}
	}
	
	/**
	 * Removes every object stored under exactly this class name; rows of subclasses stay.
	 */
	public void delete(Class<?> theClass) {
		if(theClass.getName() != null && !theClass.getName().equals("")) {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();

	        try {
	            db.setLockingEnabled(false);
	            db.beginTransaction();

	            db.execSQL("DELETE FROM objects WHERE class = \"" + theClass.getName()+ "\"");
	        } catch (Exception e) {
	        	
	        } finally {
	            db.setTransactionSuccessful();
	            db.endTransaction();
	            db.setLockingEnabled(true);
	            
	            db.close();
	        }
		}
	}
}
