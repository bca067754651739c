/*
 * Copies a prebuilt SQLite file from the app's assets into the app's database folder on first use,
 * then reads and writes its chat_message table. Each query method opens the shared myDataBase
 * handle at a fixed path, works on it, and closes it again, so createDatabase must have run before
 * any of them. Reads return plain values or JSON built from cursor rows, and writes take JSON
 * messages. Almost every method catches its own exceptions, logs them, and returns a default
 * (false, 0, an empty array) instead of failing.
 */
package com.zalrora.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Databasehelper extends SQLiteOpenHelper {
	/**
	 * Shared handle reassigned by each open method and released by closeDataBase; it starts null,
	 * so closeDataBase needs one of the open methods to have run first.
	 */
	private SQLiteDatabase myDataBase;

	/**
	 * Used as the helper's database name, the asset file name and the file name under the
	 * databases folder, so all three must match.
	 */
	static String db_name="yo_yo_db.sqlite";
	private Context context;


	public Databasehelper(Context context) {
		// Version 1 with an empty onUpgrade means the schema never changes through this helper.
		super(context,db_name,null,1);
		this.context = context;
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * */
	public  void createDatabase() throws IOException {

		// Only the file's presence decides whether to copy, so an existing file is never replaced
		// by a newer asset.
		boolean dbExist = checkDataBase();

		if (dbExist) {
			// do nothing - database already exist
		} else {

			// By calling this method and empty database will be created into the
			// default system path of your application so we are gonna be able to
			// overwrite that database with our database.
			this.getReadableDatabase();

			try {
				// Closes the connection that getReadableDatabase just opened before copyDataBase
				// writes the file over it.
				this.close();
				copyDataBase();
			} catch (IOException e) {
				// The IOException is rethrown as an Error, which a caller's catch (Exception) does
				// not catch.
				throw new Error("Error copying database");
			}
		}

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 *
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		try{
			File checkDB = context.getDatabasePath("/data/data/com.zalrora/databases/yo_yo_db.sqlite");

			// Presence of the file alone counts; its contents are not checked.
			return checkDB.exists();
		}catch(SQLiteException e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Copies your database from your local assets-folder to the just created empty
	 * database in the system folder, from where it can be accessed and handled.
	 * This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {
		String outFileName = "/data/data/com.zalrora/databases/"+db_name;
		OutputStream listfileoutputstream = new FileOutputStream(outFileName);
		//the imported sqlite db that is in assets
		InputStream listfileinputstream = context.getAssets().open(db_name);
		// Copies in 1024-byte chunks; read returns -1 at end of stream, which stops the > 0 loop.
		byte[] bfile = new byte[1024];
		int read_db_file;
		while ((read_db_file = listfileinputstream.read(bfile)) > 0) {

			listfileoutputstream.write(bfile, 0, read_db_file);
		}
		listfileinputstream.close();
		listfileoutputstream.flush();
		listfileoutputstream.close();

	}


	/**
	 * Opens read-write at the fixed path; it throws if the file is absent, which is why
	 * createDatabase has to run first.
	 */
	public void openDatabase() throws SQLException {
		//Open the database
		myDataBase = SQLiteDatabase.openDatabase("/data/data/com.zalrora/databases/"+db_name, null, SQLiteDatabase.OPEN_READWRITE);
	}


	/**
	 * Same read-write open as openDatabase; addMessagetoDatabase calls this one before its
	 * transaction.
	 */
	public void writeDatabase() throws SQLException {
		//Open the database
		myDataBase = SQLiteDatabase.openDatabase("/data/data/com.zalrora/databases/"+db_name, null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Read-only variant; nothing in this class calls it.
	 */
	public void readDatabase() throws SQLException {
		//Open the database
		myDataBase = SQLiteDatabase.openDatabase("/data/data/com.zalrora/databases/"+db_name, null, SQLiteDatabase.OPEN_READONLY);
	}

	/**
	 * Nothing is created here; the tables come from the asset file that createDatabase copies.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Closes whatever handle the last open call stored in myDataBase.
	 */
	public void closeDataBase() throws SQLException {
		myDataBase.close();
	}

	/**
	 * Returns true if any row already has this chatContentId. Any exception, including a missing
	 * table, yields false.
	 */
	public boolean chkDuplicateMessage(int chatContentId,SharedPreferences sharefPref)
	{
		boolean recordExists = false;
		try
		{
			openDatabase();
			Cursor cr=null;
			String qry="SELECT * from chat_message where chatContentId="+chatContentId;
			Log.v("TotalCountQuery","Query: "+qry);
			cr = myDataBase.rawQuery(qry, null);
			if(cr != null && cr.getCount() > 0){
				recordExists = true;
			}
			cr.close();
			closeDataBase();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return recordExists;

	}

	/**
	 * Counts the rows getChatMessages lists: the current user on one side and customerId on one
	 * side. Any exception yields 0.
	 */
	public int getTotalCountOfChatHistory(SharedPreferences sharefPref,int customerId)
	{
		int count=0;
		try
		{
			openDatabase();
			Cursor cr=null;
			String qry=null;

			qry = "SELECT Count(*) from chat_message where " +
					"(" +
					"sender="+ PrefUtils.getUser(sharefPref)+
					" or "+
					"receiver="+ PrefUtils.getUser(sharefPref)+
					") " +
					"and (sender="+customerId+" or receiver="+customerId+")";

			Log.v("TotalCountQuery","Query: "+qry);
			cr = myDataBase.rawQuery(qry, null);

			// COUNT(*) always returns one row, so moveToFirst succeeds whenever the query itself
			// runs.
			if(cr != null &&  cr.moveToFirst()){
				count=cr.getInt(0);

			}
			cr.close();
			closeDataBase();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Pages through one conversation. offset is an Id bound, not a row count: offset 0 starts from
	 * the newest row, and offset 150 with limit 20 returns the 20 highest Ids below 150, oldest
	 * first. An exception returns whatever was added before it.
	 */
	public JSONArray getChatMessages(int offset, int limit,SharedPreferences sharefPref, String customerId)
	{
		JSONArray arrFinal = new JSONArray();
		try
		{
			openDatabase();
			Cursor cr=null;
			String qry="";

			// IFNULL turns null text columns into "" so the getString values placed in the JSON
			// are never null. The column order here fixes the indexes used below.
			qry = "select Id,chatContentId,chatType,sender,receiver,senderName," +
					"IFNULL(receiverName, ''),IFNULL(content, ''),IFNULL(file, '')," +
					"IFNULL(localLink, ''),Uploading,Exist,createDate,createTime,chatSessionId," +
					"lastMsgDate,userId from chat_message where (sender="+PrefUtils.getUser(sharefPref)+
					" or receiver="+ PrefUtils.getUser(sharefPref)+ ")" +
					" and (sender=? or receiver=?)";

			if(offset > 0){
				qry+=" and  Id<"+offset;
			}

			qry+= " ORDER BY Id DESC LIMIT "+(limit);

			Log.v("getChatMessages","Query: "+qry);

			// customerId is bound twice, once for sender and once for receiver.
			cr = myDataBase.rawQuery(qry, new String[]{customerId, customerId});

			if(cr != null && cr.getCount() > 0){
				// rows come newest first; walk them backwards so the result is oldest first
				for(int i=cr.getCount()-1;i<cr.getCount() && i >= 0;i--){
					cr.moveToPosition(i);
					JSONObject jObjMsg = new JSONObject();
					// Some JSON keys differ from the column names: Uploading becomes isUploading,
					// Exist becomes isExists, lastMsgDate becomes lastAddedDate and userId becomes
					// customerID.
					jObjMsg.put("Id",cr.getInt(0));
					jObjMsg.put("chatContentId",cr.getInt(1));
					jObjMsg.put("chatType",cr.getInt(2));
					jObjMsg.put("sender",cr.getInt(3));
					jObjMsg.put("receiver",cr.getInt(4));
					jObjMsg.put("senderName",cr.getString(5));
					jObjMsg.put("receiverName",cr.getString(6));
					jObjMsg.put("content",cr.getString(7));
					jObjMsg.put("file",cr.getString(8));
					jObjMsg.put("localLink",cr.getString(9));
					jObjMsg.put("isUploading",cr.getString(10));
					jObjMsg.put("isExists",cr.getInt(11));
					jObjMsg.put("createDate",cr.getString(12));
					jObjMsg.put("createTime",cr.getString(13));
					jObjMsg.put("chatSessionId",cr.getString(14));
					jObjMsg.put("lastAddedDate",cr.getString(15));
					jObjMsg.put("customerID",cr.getInt(16));
					arrFinal.put(jObjMsg);
				}

			}
			cr.close();

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Runs outside the try, so the database is closed even when reading fails partway.
		closeDataBase();
		return arrFinal;
	}

	/**
	 * Inserts one message row owned by the current user. Each listed key must be present in the
	 * JSON; a missing key throws before execute, and the transaction then ends without being
	 * marked successful, so nothing is stored.
	 */
	public void addMessagetoDatabase(JSONObject jobjSingleMessage, String chatSessionId, String lastMsgDate, SharedPreferences preferences) {
		writeDatabase();
		myDataBase.beginTransaction();
		try {
			// The sixteen placeholders follow the column list in order, and the bind indexes below
			// match them.
			SQLiteStatement insert = myDataBase.compileStatement("Insert into chat_message(userId,chatContentId,chatType,sender,receiver,senderName,receiverName,content,file,localLink,Uploading,Exist,createDate,createTime,chatSessionId,lastMsgDate) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			insert.bindLong(1, PrefUtils.getUser(preferences));
			insert.bindLong(2, jobjSingleMessage.getInt("chatContentId"));
			insert.bindLong(3, jobjSingleMessage.getInt("chatType"));
			insert.bindLong(4, jobjSingleMessage.getInt("sender"));
			insert.bindLong(5, jobjSingleMessage.getInt("receiver"));
			insert.bindString(6, jobjSingleMessage.getString("senderName"));
			insert.bindString(7, jobjSingleMessage.getString("receiverName"));
			insert.bindString(8, jobjSingleMessage.getString("content"));
			insert.bindString(9, jobjSingleMessage.getString("file"));
			insert.bindString(10, jobjSingleMessage.getString("localLink"));
			if(jobjSingleMessage.getInt("sender") == PrefUtils.getUser(preferences)) {
				insert.bindString(11, jobjSingleMessage.getString("isUploading"));
			} else {
				insert.bindString(11, jobjSingleMessage.getString("isUploading"));
			}
			insert.bindLong(12, jobjSingleMessage.getInt("isExists"));
			insert.bindString(13, jobjSingleMessage.getString("createDate"));
			insert.bindString(14, jobjSingleMessage.getString("createTime"));
			insert.bindString(15, chatSessionId);
			insert.bindString(16, lastMsgDate);
			insert.execute();

			// Marks success only after execute, so endTransaction commits only a completed insert.
			myDataBase.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (myDataBase != null) {
				// Closes the handle directly, because this method opened it with writeDatabase.
				myDataBase.endTransaction();
				myDataBase.close();
			}
		}
	}

	/**
	 * For the user's own messages it sets the server chatContentId, dates, file and Uploading '0'.
	 * isFromImage picks the row by localLink, and otherwise by chatContentId, in which case
	 * localLink is also rewritten. For messages from others it only sets localLink and clears
	 * Uploading.
	 */
	public void updateChatMessage(JSONObject elementJSON, SharedPreferences sharedPref, boolean isFromImage) {
		try {
			String query = "";
			String[] args;
			openDatabase();
			String localLink = elementJSON.getString("localLink");
			String files = elementJSON.getString("file");

			if (elementJSON.getInt("sender") == PrefUtils.getUser(sharedPref)) {
				if (isFromImage) {
					query = "update chat_message set chatContentId=" + elementJSON.getInt("chatContentId") + ", " +
							" createDate=?, createTime=?," +
							"file=?, Uploading='0' where userId=" + PrefUtils.getUser(sharedPref) + " AND localLink=?";
					args = new String[]{elementJSON.getString("createDate"), elementJSON.getString("createTime"), files, localLink};
				} else {
					query = "update chat_message set chatContentId=" + elementJSON.getInt("chatContentId") + ", " +
							" createDate=?, createTime=?," +
							"file=?, Uploading='0',localLink=? where userId=" + PrefUtils.getUser(sharedPref) + " AND chatContentId=" + elementJSON.getInt("chatContentId") + "";
					args = new String[]{elementJSON.getString("createDate"), elementJSON.getString("createTime"), files, elementJSON.getString("localLink")};
				}


				Cursor cr = myDataBase.rawQuery(query, args);
				if (cr != null && cr.getCount() > 0) {
					Log.v("TAG", "Inside Cursor");
				}
				cr.close();
			} else {
				// Incoming message: only the local file link is stored and Uploading is set to
				// '0'.
				query = "update chat_message set localLink=?, Uploading='0' where userId=" + PrefUtils.getUser(sharedPref) + " AND chatContentId=" + elementJSON.getInt("chatContentId") + "";
				Cursor cr = myDataBase.rawQuery(query, new String[]{localLink});
				if (cr != null && cr.getCount() > 0) {
					Log.v("TAG", "Inside Cursor");
				}
				cr.close();
			}

			closeDataBase();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * The customerID argument is compared with the chatContentId column, so it must carry a
	 * message's chatContentId.
	 */
	public void updateUploading(int customerID, String uploading,SharedPreferences sharefPref)
	{
		try
		{
			String query = "";
			openDatabase();
			query = "update chat_message set Uploading=? where userId="+PrefUtils.getUser(sharefPref)+" AND chatContentId="+customerID+"";
			Cursor cr = myDataBase.rawQuery(query, new String[]{uploading});
			if(cr != null && cr.getCount()>0)
				Log.v("TAG", "Inside Cursor");
			cr.close();
			closeDataBase();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


}
