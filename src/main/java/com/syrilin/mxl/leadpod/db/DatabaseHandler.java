/*
 * Keeps the device's local SQLite store of leads (table leadpod), the action codes that can be
 * attached to them (actionCodes) and an activity log (log), and answers the counts and lists read
 * from them. Nearly every public method gets the helper's writable database, runs one or two
 * queries, closes the cursor and database, and on an exception prints it and appends a numbered
 * "Crashed" line to the UtilityExpo log instead of throwing. Apostrophes in badge numbers are
 * swapped for the token ZG#-7 before a badge is written or matched, and swapped back whenever a
 * badge is read out. A lead's state is kept in flags: acq=1 marks it acquired, active '1' or '0'
 * marks it present or soft-deleted, synced=0 marks it pending upload, and unknownBadge=1 marks a
 * row that updateRow created because the badge was not in the table. Several methods also write
 * fixed SQL-like trace text to the UtilityExpo log alongside each database action.
 */
package com.syrilin.mxl.leadpod.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrilin.mxl.leadpod.R;
import com.syrilin.mxl.leadpod.models.ActionCode;
import com.syrilin.mxl.leadpod.models.Attendee;
import com.syrilin.mxl.leadpod.models.SettingsLogItem;
import com.syrilin.mxl.leadpod.utility.UtilityExpo;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

/**
 * SQLiteOpenHelper creates the file through onCreate on first open and calls onUpgrade when the
 * stored version is lower than DATABASE_VERSION.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	/* Schema patches; not applied by onUpgrade */
	private static final Patch[] PATCHES = {
		new Patch() {
			// Overrides only apply; revert keeps the no-op inherited from Patch.
			@Override
			public void apply(SQLiteDatabase db) {
				db.execSQL("ALTER TABLE action_codes ADD sort number DEFAULT 0");
			}
		}
	};
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open.
	 * A version-1 file gets the sort column there, while a new install at 2 gets it directly from
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * The helper opens this file lazily on the first getWritableDatabase call, not in the
	 * constructor.
	 */
	private static final String DATABASE_NAME = "leadpod.db";

	/**
	 * A null CursorFactory gives the platform's default cursors; the context lets the helper
	 * locate the database file.
	 */
	public DatabaseHandler(Context applicationcontext) {
		super(applicationcontext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Runs once, when the file does not exist yet. Flags are INTEGER 0/1 columns defaulting to 0,
	 * except active, which is TEXT and is compared against the strings '1' and '0' throughout this
	 * class; dates are kept as formatted strings that the sorting methods parse back. The sort
	 * column is already part of actionCodes here, so onUpgrade only matters for files created at
	 * version 1.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE actionCodes(Id INTEGER PRIMARY KEY, name TEXT" +
				", key TEXT, type TEXT, code TEXT, sort INTEGER)");
		// Rows hold source, title, description and a preformatted time string; getAllLogs reads
		// them back by walking its cursor from the last row.
		db.execSQL("CREATE TABLE log(Id INTEGER PRIMARY KEY, source TEXT" +
				", title TEXT, description TEXT, time TEXT)");
		// One row per lead, with badgeNumber stored in tokenised form and Id as the rowid that
		// updateRow uses to narrow its update. badgeNumber has no UNIQUE constraint, so single-row
		// lookups here take the first matching row.
		db.execSQL("CREATE TABLE leadpod(Id INTEGER PRIMARY KEY" +
				", badgeNumber TEXT, firstName TEXT, lastName TEXT" +
				", title TEXT, company TEXT, actionCodes TEXT" +
				", address1 TEXT, address2 TEXT, city TEXT" +
				", postalCode TEXT, state TEXT, workPhoneExt TEXT" +
				", workPhone TEXT, mobilePhone TEXT" +
				", faxNumber TEXT, webURL TEXT, emailAddress TEXT" +
				", note TEXT, nation TEXT" +
				", dateCreated DATETIME, dateModified DATETIME" +
				", dateSyned DATETIME, dateLastTried DATETIME" +
				", local_reg_key TEXT, unknownBadge INTEGER DEFAULT 0" +
				", reg_key TEXT, regType TEXT" +
				", acq INTEGER DEFAULT 0, synced INTEGER DEFAULT 0" +
				", active TEXT, hot INTEGER DEFAULT 0" +
				", call INTEGER DEFAULT 0)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int version_old, int current_version) {
		// Only version_old is examined. A version-1 file gains actionCodes.sort with default 0, so
		// its existing custom codes all share sort 0 and are then ordered by name; any other
		// starting version changes nothing.
		switch (version_old) {
			case 1:
				db.execSQL("ALTER TABLE actionCodes ADD sort INTEGER DEFAULT 0");
				break;
			default:
				break;
		}
	}
	
	// Inserting(Creating) values the first time
	public boolean insertRow(ArrayList<ContentValues> queryValues){
		// Inserts each ContentValues as one leadpod row, in list order, on a single open database
		// and then closes it. Columns not supplied take the schema defaults, so acq, synced, hot,
		// call and unknownBadge become 0. The result is always true; insert's per-row return
		// values are not consulted. An empty list just opens and closes the database.
		SQLiteDatabase database = this.getWritableDatabase();
		int max = queryValues.size();
		for (int i = 0; i < max; i++) {
			database.insert("leadpod", null, queryValues.get(i));
		}
		database.close();
		return true;
	}
	
	// Inserting(Creating) values the first time
	public void insertRowActionCodes(ContentValues queryValues){
		// On a database built by onCreate, sort has no default, so a code inserted without it
		// stores NULL, which SQLite places before any number in the ORDER BY sort, name queries
		// below.
		SQLiteDatabase database = this.getWritableDatabase();
		database.insert("actionCodes", null, queryValues);
		database.close();
	}
	
	/**
	 * Writes one activity-log row, then records the matching trace text through logLogging before
	 * closing.
	 */
	public void insertIntoDbLog(ContentValues values){
		SQLiteDatabase database = this.getWritableDatabase();
		database.insert("log", null, values);
		logLogging();
		database.close();
	}
	
	/**
	 * Builds a display label for a badge from its stored names. Both present gives "First Last",
	 * only one gives that one, and both empty or either null gives "Badge: " plus the badge. When
	 * no row matches, the bare badge comes back without the prefix. Example: first "Ann" and last
	 * "" yield "Ann"; a badge X with no row yields "X". The replace calls turn the token back into
	 * an apostrophe if the caller passed the stored form.
	 */
	public String getRecBadgeName(String badge){
		String n = "";
		Attendee p  = selectAttendee(badge);
		if(p != null){
			String f = p.getFirstName();
			String l = p.getLastName();
			if(f != null && l != null){
				if(!f.equalsIgnoreCase("") && !l.equalsIgnoreCase(""))
					n = f+" "+l;
				else if(f.equalsIgnoreCase("") && !l.equalsIgnoreCase(""))
					n = l;
				else if(!f.equalsIgnoreCase("") && l.equalsIgnoreCase(""))
					n = f;
				else
					n = "Badge: "+badge.replace("ZG#-7", "'");
			} else {
				n = "Badge: "+badge.replace("ZG#-7", "'");
			}
		} else {
			n = badge.replace("ZG#-7", "'");
		}
		return n;
	}
	
	/**
	 * Picks one acquired, active lead uniformly at random, saves its badge under the pref_winner
	 * key in the app's private preferences and returns its label from getRecBadgeName. With no
	 * eligible rows nothing is stored and "" is returned. Example: three eligible badges give
	 * nextInt(3), a value from 0 to 2, so each has a one-in-three chance. The saved badge is read
	 * straight from the column, so it keeps the token in place of any apostrophe.
	 */
	public String randomWinner(Context context){
		String n = "";
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			// active is a TEXT column, hence the quoted '1'.
			String selectQuery = "select badgeNumber from leadpod where acq=1 and active='1'";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				ArrayList<String> listRep = new ArrayList<String>();
				do {
					listRep.add(cursor.getString(cursor.getColumnIndex("badgeNumber")));
				} while (cursor.moveToNext());
				Random r = new Random();
				int randomInt = r.nextInt(listRep.size());
				String badge = listRep.get(randomInt);
				n = getRecBadgeName(badge);
				SharedPreferences prf = context.getSharedPreferences(context.getResources().getString(R.string.pref), Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prf.edit();
				ed.putString(context.getResources().getString(R.string.pref_winner), badge);
				// commit writes the preference synchronously before the method carries on.
				ed.commit();
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :1 "+ ex.getMessage());
		}
		return n;
	}
	
	/**
	 * Returns every log row as a SettingsLogItem, in reverse of the order the query returns them,
	 * with the fifth constructor argument always false. An empty table gives an empty list, while
	 * any exception gives null, so callers must handle both.
	 */
	public ArrayList<SettingsLogItem> getAllLogs(){
		ArrayList<SettingsLogItem> loglist = new ArrayList<SettingsLogItem>();
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String selectQuery = "SELECT * FROM log";
			Cursor cursor = db.rawQuery(selectQuery, null);
			// moveToLast is false on an empty cursor, which leaves the list empty.
			if (cursor.moveToLast()) {
				do {
					SettingsLogItem item = new SettingsLogItem(
							cursor.getString(cursor.getColumnIndex("source")),
							cursor.getString(cursor.getColumnIndex("title")),
							cursor.getString(cursor.getColumnIndex("description")),
							cursor.getString(cursor.getColumnIndex("time")),
							false);
					loglist.add(item);
				} while (cursor.moveToPrevious());
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :2 "+ ex.getMessage());
			loglist = null;
		}
		return loglist;
	}
	
	/**
	 * Counts acquired rows whatever their active or synced state, so soft-deleted leads are
	 * included, unlike selectCall and selectHot. getCount is read only after moveToFirst succeeds,
	 * which leaves 0 for an empty result; errors also yield 0.
	 */
	public int selectAcq(){
		int count = 0;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "select acq from leadpod where acq=1";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst())
				count = cursor.getCount();
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :3 "+ ex.getMessage());
		}
		return count;
	}
	
	/**
	 * Counts acquired, active leads with call=1, the same rows getAcquiredAttendees(2) lists.
	 */
	public int selectCall(){
		int count = 0;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "select call from leadpod where call=1 and active='1' and acq=1";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst())
				count = cursor.getCount();
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :4 "+ ex.getMessage());
		}
		return count;
	}
	
	/**
	 * Counts acquired, active leads with hot=1, the same rows getAcquiredAttendees(3) lists.
	 */
	public int selectHot(){
		int count = 0;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "select hot from leadpod where hot=1 and active='1' and acq=1";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst())
				count = cursor.getCount();
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :5 "+ ex.getMessage());
		}
		return count;
	}
		
	/**
	 * Counts acquired rows marked synced=1, soft-deleted ones included since active is not
	 * filtered. deleteAttendeePrepare resets synced to 0, so a soft-deleted lead leaves this count
	 * until it is synced again.
	 */
	public int selectSync(){
		int count = 0;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "select synced from leadpod where synced=1 and acq=1";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst())
				count = cursor.getCount();
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :6 "+ ex.getMessage());
		}
		return count;
	}
	
	/**
	 * Finds the first row whose stored badge equals the given badge once its apostrophes are
	 * replaced by the token, which also keeps apostrophes out of the quoted SQL literal. The
	 * Attendee gets the badge with apostrophes restored plus Id, contact fields, date strings,
	 * both reg keys, regType, acq, synced and active; hot, call, unknownBadge, dateSyned and
	 * dateLastTried are not read. Returns null both when no row matches and on any error.
	 */
	public Attendee selectAttendee(String badge) {
		Attendee attendee = null;
		String selectQuery;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select * from leadpod where badgeNumber='"+badge.replace("'", "ZG#-7")+"'";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				String s = cursor.getString(cursor.getColumnIndex("badgeNumber"));
				String rp = s.replace("ZG#-7", "'");
				attendee = (new Attendee(cursor.getInt(cursor
						.getColumnIndex("Id")), rp,
						cursor.getString(cursor
								.getColumnIndex("firstName")), cursor
								.getString(cursor
										.getColumnIndex("lastName")), cursor
								.getString(cursor.getColumnIndex("title")),
								cursor.getString(cursor
										.getColumnIndex("company")), cursor
								.getString(cursor
										.getColumnIndex("actionCodes")), cursor
								.getString(cursor.getColumnIndex("address1")),
								cursor.getString(cursor
										.getColumnIndex("address2")), cursor
								.getString(cursor.getColumnIndex("city")),
								cursor.getString(cursor
										.getColumnIndex("postalCode")), cursor
								.getString(cursor.getColumnIndex("state")),
								cursor.getString(cursor
										.getColumnIndex("workPhoneExt")),
								cursor.getString(cursor
										.getColumnIndex("workPhone")), cursor
								.getString(cursor.getColumnIndex("mobilePhone")),
								cursor.getString(cursor
										.getColumnIndex("faxNumber")), cursor
								.getString(cursor.getColumnIndex("webURL")),
								cursor.getString(cursor.getColumnIndex("emailAddress")),
								cursor.getString(cursor.getColumnIndex("note")),
								cursor.getString(cursor.getColumnIndex("nation")),
								cursor.getString(cursor.getColumnIndex("dateCreated")),
								cursor.getString(cursor.getColumnIndex("dateModified")),
								cursor.getString(cursor.getColumnIndex("local_reg_key")),
								cursor.getString(cursor.getColumnIndex("reg_key")),
								cursor.getString(cursor.getColumnIndex("regType")),
									cursor.getInt(cursor.getColumnIndex("acq")),
									cursor.getInt(cursor.getColumnIndex("synced")),
									cursor.getString(cursor.getColumnIndex("active"))));
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :7 "+ ex.getMessage());
		}
		return attendee;
	}
	
	/**
	 * Runs the same query and fills the same Attendee fields as selectAttendee, and logs its
	 * failures under the same number 7.
	 */
	public Attendee selectAttendeeWithCore(String badge) {
		Attendee attendee = null;
		String selectQuery;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select * from leadpod where badgeNumber='"+badge.replace("'", "ZG#-7")+"'";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				String s = cursor.getString(cursor.getColumnIndex("badgeNumber"));
				String rp = s.replace("ZG#-7", "'");
				attendee = (new Attendee(cursor.getInt(cursor
						.getColumnIndex("Id")), rp,
						cursor.getString(cursor
								.getColumnIndex("firstName")), cursor
								.getString(cursor
										.getColumnIndex("lastName")), cursor
								.getString(cursor.getColumnIndex("title")),
								cursor.getString(cursor
										.getColumnIndex("company")), cursor
								.getString(cursor
										.getColumnIndex("actionCodes")), cursor
								.getString(cursor.getColumnIndex("address1")),
								cursor.getString(cursor
										.getColumnIndex("address2")), cursor
								.getString(cursor.getColumnIndex("city")),
								cursor.getString(cursor
										.getColumnIndex("postalCode")), cursor
								.getString(cursor.getColumnIndex("state")),
								cursor.getString(cursor
										.getColumnIndex("workPhoneExt")),
								cursor.getString(cursor
										.getColumnIndex("workPhone")), cursor
								.getString(cursor.getColumnIndex("mobilePhone")),
								cursor.getString(cursor
										.getColumnIndex("faxNumber")), cursor
								.getString(cursor.getColumnIndex("webURL")),
								cursor.getString(cursor.getColumnIndex("emailAddress")),
								cursor.getString(cursor.getColumnIndex("note")),
								cursor.getString(cursor.getColumnIndex("nation")),
								cursor.getString(cursor.getColumnIndex("dateCreated")),
								cursor.getString(cursor.getColumnIndex("dateModified")),
								cursor.getString(cursor.getColumnIndex("local_reg_key")),
								cursor.getString(cursor.getColumnIndex("reg_key")),
								cursor.getString(cursor.getColumnIndex("regType")),
									cursor.getInt(cursor.getColumnIndex("acq")),
									cursor.getInt(cursor.getColumnIndex("synced")),
									cursor.getString(cursor.getColumnIndex("active"))));
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :7 "+ ex.getMessage());
		}
		return attendee;
	}
	
	/**
	 * Collects the name of every action code, core and custom mixed, in the order the query
	 * returns them. An empty table gives an empty list; an error gives null.
	 */
	public ArrayList<String> selectActionCodes() {
		ArrayList<String> names = null;
		try{
			names = new ArrayList<String>();
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "SELECT name FROM actionCodes";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				do{
					names.add(cursor.getString(cursor.getColumnIndex("name")));
				}while(cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :8 "+ ex.getMessage());
			names = null;
		}
		return names;
	}
	
	/**
	 * Returns custom codes first, ordered by sort and then name, followed by core codes in query
	 * order, both read on one open database. Example: custom B (sort 1), custom A (sort 2) and
	 * core X come back as B, A, X, and custom codes with equal sort fall back to alphabetical
	 * order by name. sort is selected for ordering only and is not passed to ActionCode. Errors
	 * give null.
	 */
	public ArrayList<ActionCode> selectAllActionCodesDetails() {
		ArrayList<ActionCode> codes = null;
		try {
			codes = new ArrayList<ActionCode>();	
			SQLiteDatabase database = this.getWritableDatabase();
			Cursor crs;
			ActionCode code;
			// First get all custom codes sorted by sort order and name
			if ((crs = database.rawQuery("SELECT key, name, type, sort FROM actionCodes WHERE type = 'custom' ORDER BY sort, name", null)) != null && crs.moveToFirst()) {
				do {
					code = new ActionCode(
							crs.getString(crs.getColumnIndex("key")),
							crs.getString(crs.getColumnIndex("name")),
							crs.getString(crs.getColumnIndex("type"))
						);
					codes.add(code);
				} while (crs.moveToNext());
			}
			// The first cursor is closed before the variable is reused for the core query.
			crs.close();
			// Then get all core codes
			if ((crs = database.rawQuery("SELECT key, name, type FROM actionCodes WHERE type = 'core'", null)) != null && crs.moveToFirst()) {
				do {
					code = new ActionCode(
							crs.getString(crs.getColumnIndex("key")),
							crs.getString(crs.getColumnIndex("name")),
							crs.getString(crs.getColumnIndex("type"))
						);
					codes.add(code);
				} while (crs.moveToNext());
			}
			crs.close();
			database.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :8 "+ ex.getMessage());
			codes = null;
		}
		return codes;
	}
	
	/**
	 * Uses the same core query as the second half of selectAllActionCodesDetails; null on error.
	 */
	public ArrayList<ActionCode> selectCoreActionCodesDetails() {
		ArrayList<ActionCode> codes = null;
		try{
			codes = new ArrayList<ActionCode>();	
			SQLiteDatabase database = this.getWritableDatabase();
			Cursor crs;
			ActionCode code;
			// Get all core codes
			if ((crs = database.rawQuery("SELECT key, name, type FROM actionCodes WHERE type = 'core'", null)) != null && crs.moveToFirst()) {
				do {
					code = new ActionCode(
							crs.getString(crs.getColumnIndex("key")),
							crs.getString(crs.getColumnIndex("name")),
							crs.getString(crs.getColumnIndex("type"))
						);
					codes.add(code);
				} while (crs.moveToNext());
			}
			crs.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :8 "+ ex.getMessage());
			codes = null;
		}
		return codes;
	}
	
	/**
	 * Uses the same custom query and ordering as the first half of selectAllActionCodesDetails;
	 * null on error.
	 */
	public ArrayList<ActionCode> selectCustomActionCodesDetails() {
		ArrayList<ActionCode> codes = null;
		try{
			codes = new ArrayList<ActionCode>();	
			SQLiteDatabase database = this.getWritableDatabase();
			Cursor crs;
			ActionCode code;
			// Get all custom codes sorted by sort order and name
			if ((crs = database.rawQuery("SELECT key, name, type, sort FROM actionCodes WHERE type = 'custom' ORDER BY sort, name", null)) != null && crs.moveToFirst()) {
				do {
					code = new ActionCode(
							crs.getString(crs.getColumnIndex("key")),
							crs.getString(crs.getColumnIndex("name")),
							crs.getString(crs.getColumnIndex("type"))
						);
					codes.add(code);
				} while (crs.moveToNext());
			}
			crs.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :8 "+ ex.getMessage());
			codes = null;
		}
		return codes;
	}
	
	/**
	 * Counts action codes of every type; name is fetched only to give the query a result set. A
	 * code whose type is neither 'core' nor 'custom' counts here but in neither typed total. 0
	 * when empty or on error.
	 */
	public int getSizeActionCodes() {
		int count = 0;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "SELECT name FROM actionCodes";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :9 "+ ex.getMessage());
		}
		return count;
	}
	
	/**
	 * Counts codes with type 'core'; 0 when there are none or on error.
	 */
	public int getSizeCoreActionCodes() {
		int count = 0;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			cursor = database.rawQuery("SELECT name FROM actionCodes WHERE type = 'core'", null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :9 "+ ex.getMessage());
		}
		return count;
	}
	
	/**
	 * Counts codes with type 'custom'; 0 when there are none or on error.
	 */
	public int getSizeCustomActionCodes() {
		int count = 0;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			cursor = database.rawQuery("SELECT name FROM actionCodes WHERE type = 'custom'", null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :9 "+ ex.getMessage());
		}
		return count;
	}
	
	/**
	 * Returns keys in the same sequence as selectAllActionCodesDetails: custom keys by sort then
	 * name, then core keys. An error discards any keys gathered so far and returns null.
	 */
	public ArrayList<String> selectActionCodesValue() {
		ArrayList<String> keys = null;
		try{
			keys = new ArrayList<String>();
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "SELECT key FROM actionCodes WHERE type = 'custom' ORDER BY sort, name";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				do{
					keys.add(cursor.getString(cursor.getColumnIndex("key")));
				}while(cursor.moveToNext());
			}
			cursor.close();
			cursor = database.rawQuery("SELECT key FROM actionCodes WHERE type = 'core'", null);
			if (cursor != null && cursor.moveToFirst()) {
				do{
					keys.add(cursor.getString(cursor.getColumnIndex("key")));
				}while(cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :10 "+ ex.getMessage());
			keys = null;
		}
		return keys;
	}
	
	/**
	 * Core keys only, in query order; null on error.
	 */
	public ArrayList<String> selectCoreActionCodesValue() {
		ArrayList<String> keys = null;
		try{
			keys = new ArrayList<String>();
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "SELECT key FROM actionCodes WHERE type = 'core'";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				do{
					keys.add(cursor.getString(cursor.getColumnIndex("key")));
				}while(cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :10 "+ ex.getMessage());
			keys = null;
		}
		return keys;
	}
	
	/**
	 * Custom keys only, ordered by sort then name; null on error.
	 */
	public ArrayList<String> selectCustomActionCodesValue() {
		ArrayList<String> keys = null;
		try{
			keys = new ArrayList<String>();
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "SELECT key FROM actionCodes WHERE type = 'custom' ORDER BY sort, name";
			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				do{
					keys.add(cursor.getString(cursor.getColumnIndex("key")));
				}while(cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :10 "+ ex.getMessage());
			keys = null;
		}
		return keys;
	}

	/**
	 * Saves edits for a badge, or creates the lead when the badge is not in the table yet.
	 * selectAttendee runs first and closes the database itself, so the writable database is
	 * requested again after it. The caller's ContentValues is changed in place, because
	 * local_reg_key, badgeNumber, active, unknownBadge and the dates are added to it. Errors are
	 * logged, not thrown, so the caller cannot tell whether the write happened.
	 */
	public void updateRow(Context context, ContentValues values, String badge) {
		SQLiteDatabase database;
		// The UUID is made up front but only stored when the existing row's local key is empty or
		// when a new row is created.
		String reg_key = UUID.randomUUID().toString();
		try {
			Attendee a = selectAttendee(badge);
			database = this.getWritableDatabase();
			if(a != null){
				// An existing row keeps its local key; a new one is assigned only when the stored
				// key is empty, and that is recorded in the log table through insertLogLocRegKey
				// on this same open database.
				if(a.getLocalRegKey().equalsIgnoreCase("")){
					values.put("local_reg_key", reg_key);
					insertLogLocRegKey(database, badge);
				}
				// The badge is tokenised because the column holds that form; the extra Id
				// condition limits the update to the row selectAttendee found, even if other rows
				// share the badge.
				badge = badge.replaceAll("'", "ZG#-7");
				database.update("leadpod", values, "badgeNumber = ? AND Id = "+ a.getId(),
						new String[] { badge });
			} else {
				// New-lead branch: the row is marked active '1' and unknownBadge=1, which
				// isUnknownLead later selects on together with dateLastTried. acq is not set here,
				// so it comes from the caller's values or the schema default 0.
				insertLogLocRegKey(database, badge);
				badge = badge.replaceAll("'", "ZG#-7");
				values.put("badgeNumber", badge);
				values.put("active","1");
				values.put("unknownBadge", 1);
				// dateCreated and dateModified come from getDateEas and dateLastTried from
				// getDate. The sorters parse dateModified with "M/d/yyyy hh:mm:ss a" and
				// isUnknownLead parses dateLastTried with "MMM dd, yyyy HH:mm", so these helpers'
				// output has to parse under those patterns.
				String lstDate = UtilityExpo.getDate();
				String date = UtilityExpo.getDateEas();
				values.put("dateCreated", date);
				values.put("dateModified", date);
				values.put("dateLastTried", lstDate);
				values.put("local_reg_key", reg_key);
				ArrayList<ContentValues> queryValues = new ArrayList<ContentValues>();
				queryValues.add(values);
				// logInsLead only writes trace text; the row itself is written by insertRow with
				// this one-item list.
				logInsLead();
				insertRow(queryValues);
			}
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :11 "+ ex.getMessage());
		}
	}
	
	/**
	 * Returns every acquired lead, soft-deleted and already synced ones included, with apostrophes
	 * restored in the badge. Unlike getAcquiredAttendees, an error returns whatever rows had been
	 * added rather than null.
	 */
	public ArrayList<Attendee> getPushAllList() {
		ArrayList<Attendee> mAcquiredAttendeeList = new ArrayList<Attendee>();
		Cursor cursor;
		String selectQuery;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select * from leadpod where acq=1";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				Attendee a;
				do {
					String b = cursor.getString(cursor.getColumnIndex("badgeNumber"));
					String rp = b.replace("ZG#-7", "'");
					a = new Attendee(cursor.getInt(cursor.getColumnIndex("Id")),
							rp,
							cursor.getString(cursor.getColumnIndex("firstName")),
							cursor.getString(cursor.getColumnIndex("lastName")),
							cursor.getString(cursor.getColumnIndex("title")),
							cursor.getString(cursor.getColumnIndex("company")),
							cursor.getString(cursor.getColumnIndex("actionCodes")),
							cursor.getString(cursor.getColumnIndex("address1")),
							cursor.getString(cursor.getColumnIndex("address2")),
							cursor.getString(cursor.getColumnIndex("city")),
							cursor.getString(cursor.getColumnIndex("postalCode")),
							cursor.getString(cursor.getColumnIndex("state")),
							cursor.getString(cursor.getColumnIndex("workPhoneExt")),
							cursor.getString(cursor.getColumnIndex("workPhone")),
							cursor.getString(cursor.getColumnIndex("mobilePhone")),
							cursor.getString(cursor.getColumnIndex("faxNumber")),
							cursor.getString(cursor.getColumnIndex("webURL")),
							cursor.getString(cursor.getColumnIndex("emailAddress")),
							cursor.getString(cursor.getColumnIndex("note")),
							cursor.getString(cursor.getColumnIndex("nation")),
							cursor.getString(cursor.getColumnIndex("dateCreated")),
							cursor.getString(cursor.getColumnIndex("dateModified")),
							cursor.getString(cursor.getColumnIndex("local_reg_key")),
							cursor.getString(cursor.getColumnIndex("reg_key")),
							cursor.getString(cursor.getColumnIndex("regType")),
								cursor.getInt(cursor.getColumnIndex("acq")),
								cursor.getInt(cursor.getColumnIndex("synced")),
								cursor.getString(cursor.getColumnIndex("active")));
					mAcquiredAttendeeList.add(a);
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :12 "+ ex.getMessage());
		}
		return mAcquiredAttendeeList;
	}
	
	/**
	 * Leads waiting for upload: acquired, active '1' and synced=0. isNotSynced applies the same
	 * WHERE clause.
	 */
	public ArrayList<Attendee> getNeedToSyncAttendees() {
		ArrayList<Attendee> mAcquiredAttendeeList = new ArrayList<Attendee>();
		String selectQuery;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select * from leadpod where acq=1 and active='1' and synced=0";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String s = cursor.getString(cursor.getColumnIndex("badgeNumber"));
					String rp = s.replace("ZG#-7", "'");
					mAcquiredAttendeeList.add(new Attendee(cursor.getInt(cursor
							.getColumnIndex("Id")), rp,
							cursor.getString(cursor
									.getColumnIndex("firstName")), cursor
									.getString(cursor
											.getColumnIndex("lastName")), cursor
									.getString(cursor.getColumnIndex("title")),
									cursor.getString(cursor
											.getColumnIndex("company")), cursor
									.getString(cursor
											.getColumnIndex("actionCodes")), cursor
									.getString(cursor.getColumnIndex("address1")),
									cursor.getString(cursor
											.getColumnIndex("address2")), cursor
									.getString(cursor.getColumnIndex("city")),
									cursor.getString(cursor
											.getColumnIndex("postalCode")), cursor
									.getString(cursor.getColumnIndex("state")),
									cursor.getString(cursor
											.getColumnIndex("workPhoneExt")),
									cursor.getString(cursor
											.getColumnIndex("workPhone")), cursor
									.getString(cursor.getColumnIndex("mobilePhone")),
									cursor.getString(cursor
											.getColumnIndex("faxNumber")), cursor
									.getString(cursor.getColumnIndex("webURL")),
									cursor.getString(cursor.getColumnIndex("emailAddress")),
									cursor.getString(cursor.getColumnIndex("note")),
									cursor.getString(cursor.getColumnIndex("nation")),
									cursor.getString(cursor.getColumnIndex("dateCreated")),
									cursor.getString(cursor.getColumnIndex("dateModified")),
									cursor.getString(cursor.getColumnIndex("local_reg_key")),
									cursor.getString(cursor.getColumnIndex("reg_key")),
									cursor.getString(cursor.getColumnIndex("regType")),
										cursor.getInt(cursor.getColumnIndex("acq")),
											cursor.getInt(cursor.getColumnIndex("synced")),
											cursor.getString(cursor.getColumnIndex("active"))));
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :13 "+ ex.getMessage());
		}
		return mAcquiredAttendeeList;
	}
	
	/**
	 * Same as getNeedToSyncAttendees without the active filter, so leads soft-deleted by
	 * deleteAttendeePrepare (active '0', synced 0) are included as well.
	 */
	public ArrayList<Attendee> getNeedToSyncAttendeesSignOut() {
		ArrayList<Attendee> mAcquiredAttendeeList = new ArrayList<Attendee>();
		String selectQuery;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select * from leadpod where acq=1 and synced=0";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String s = cursor.getString(cursor.getColumnIndex("badgeNumber"));
					String rp = s.replace("ZG#-7", "'");
					mAcquiredAttendeeList.add(new Attendee(cursor.getInt(cursor
							.getColumnIndex("Id")), rp,
							cursor.getString(cursor
									.getColumnIndex("firstName")), cursor
									.getString(cursor
											.getColumnIndex("lastName")), cursor
									.getString(cursor.getColumnIndex("title")),
									cursor.getString(cursor
											.getColumnIndex("company")), cursor
									.getString(cursor
											.getColumnIndex("actionCodes")), cursor
									.getString(cursor.getColumnIndex("address1")),
									cursor.getString(cursor
											.getColumnIndex("address2")), cursor
									.getString(cursor.getColumnIndex("city")),
									cursor.getString(cursor
											.getColumnIndex("postalCode")), cursor
									.getString(cursor.getColumnIndex("state")),
									cursor.getString(cursor
											.getColumnIndex("workPhoneExt")),
									cursor.getString(cursor
											.getColumnIndex("workPhone")), cursor
									.getString(cursor.getColumnIndex("mobilePhone")),
									cursor.getString(cursor
											.getColumnIndex("faxNumber")), cursor
									.getString(cursor.getColumnIndex("webURL")),
									cursor.getString(cursor.getColumnIndex("emailAddress")),
									cursor.getString(cursor.getColumnIndex("note")),
									cursor.getString(cursor.getColumnIndex("nation")),
									cursor.getString(cursor.getColumnIndex("dateCreated")),
									cursor.getString(cursor.getColumnIndex("dateModified")),
									cursor.getString(cursor.getColumnIndex("local_reg_key")),
									cursor.getString(cursor.getColumnIndex("reg_key")),
									cursor.getString(cursor.getColumnIndex("regType")),
										cursor.getInt(cursor.getColumnIndex("acq")),
											cursor.getInt(cursor.getColumnIndex("synced")),
											cursor.getString(cursor.getColumnIndex("active"))));
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :13 "+ ex.getMessage());
		}
		return mAcquiredAttendeeList;
	}
	
	/**
	 * list_type picks a filter over acquired, active leads: 1 gives all of them, 2 those with
	 * call=1, 3 those with hot=1. Any other value leaves the query as an empty string. No matches
	 * give an empty list; errors give null.
	 */
	public ArrayList<Attendee> getAcquiredAttendees(int list_type) {
		ArrayList<Attendee> mAcquiredAttendeeList = new ArrayList<Attendee>();
		String selectQuery;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "";
			if(list_type == 1)
				/* All attendees */
				selectQuery = "select * from leadpod where acq=1 and active='1'";
			else if(list_type == 3) {
				/* Hot leads */
				selectQuery = "select * from leadpod where acq=1 and active='1' and hot=1";
			} else if(list_type == 2) {
				/* Can call */
				selectQuery = "select * from leadpod where acq=1 and active='1' and call=1";
			}

			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String s = cursor.getString(cursor.getColumnIndex("badgeNumber"));
					String rp = s.replace("ZG#-7", "'");
					mAcquiredAttendeeList.add(new Attendee(cursor.getInt(cursor
							.getColumnIndex("Id")), rp,
							cursor.getString(cursor
									.getColumnIndex("firstName")), cursor
									.getString(cursor
											.getColumnIndex("lastName")), cursor
									.getString(cursor.getColumnIndex("title")),
									cursor.getString(cursor
											.getColumnIndex("company")), cursor
									.getString(cursor
											.getColumnIndex("actionCodes")), cursor
									.getString(cursor.getColumnIndex("address1")),
									cursor.getString(cursor
											.getColumnIndex("address2")), cursor
									.getString(cursor.getColumnIndex("city")),
									cursor.getString(cursor
											.getColumnIndex("postalCode")), cursor
									.getString(cursor.getColumnIndex("state")),
									cursor.getString(cursor
											.getColumnIndex("workPhoneExt")),
									cursor.getString(cursor
											.getColumnIndex("workPhone")), cursor
									.getString(cursor.getColumnIndex("mobilePhone")),
									cursor.getString(cursor
											.getColumnIndex("faxNumber")), cursor
									.getString(cursor.getColumnIndex("webURL")),
									cursor.getString(cursor.getColumnIndex("emailAddress")),
									cursor.getString(cursor.getColumnIndex("note")),
									cursor.getString(cursor.getColumnIndex("nation")),
									cursor.getString(cursor.getColumnIndex("dateCreated")),
									cursor.getString(cursor.getColumnIndex("dateModified")),
									cursor.getString(cursor.getColumnIndex("local_reg_key")),
									cursor.getString(cursor.getColumnIndex("reg_key")),
									cursor.getString(cursor.getColumnIndex("regType")),
										cursor.getInt(cursor.getColumnIndex("acq")),
											cursor.getInt(cursor.getColumnIndex("synced")),
											cursor.getString(cursor.getColumnIndex("active"))));
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :14 "+ ex.getMessage());
			mAcquiredAttendeeList = null;
		}
		return mAcquiredAttendeeList;
	}
	
	/**
	 * Builds the same acquired, active list as getAcquiredAttendees(1), checking active again in
	 * Java before each row is added; null on error.
	 */
	public ArrayList<Attendee> getAcquiredAttendeesPrint() {
		ArrayList<Attendee> mAcquiredAttendeeList = new ArrayList<Attendee>();
		String selectQuery;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select * from leadpod where acq=1 and active='1'";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String active = cursor.getString(cursor.getColumnIndex("active"));
					if(active.equalsIgnoreCase("1")){
						String s = cursor.getString(cursor.getColumnIndex("badgeNumber"));
						String rp = s.replace("ZG#-7", "'");
						mAcquiredAttendeeList.add(new Attendee(cursor.getInt(cursor
								.getColumnIndex("Id")), rp,
								cursor.getString(cursor
										.getColumnIndex("firstName")), cursor
										.getString(cursor
												.getColumnIndex("lastName")), cursor
										.getString(cursor.getColumnIndex("title")),
										cursor.getString(cursor
												.getColumnIndex("company")), cursor
										.getString(cursor
												.getColumnIndex("actionCodes")), cursor
										.getString(cursor.getColumnIndex("address1")),
										cursor.getString(cursor
												.getColumnIndex("address2")), cursor
										.getString(cursor.getColumnIndex("city")),
										cursor.getString(cursor
												.getColumnIndex("postalCode")), cursor
										.getString(cursor.getColumnIndex("state")),
										cursor.getString(cursor
												.getColumnIndex("workPhoneExt")),
										cursor.getString(cursor
												.getColumnIndex("workPhone")), cursor
										.getString(cursor.getColumnIndex("mobilePhone")),
										cursor.getString(cursor
												.getColumnIndex("faxNumber")), cursor
										.getString(cursor.getColumnIndex("webURL")),
										cursor.getString(cursor.getColumnIndex("emailAddress")),
										cursor.getString(cursor.getColumnIndex("note")),
										cursor.getString(cursor.getColumnIndex("nation")),
										cursor.getString(cursor.getColumnIndex("dateCreated")),
										cursor.getString(cursor.getColumnIndex("dateModified")),
										cursor.getString(cursor.getColumnIndex("local_reg_key")),
										cursor.getString(cursor.getColumnIndex("reg_key")),
										cursor.getString(cursor.getColumnIndex("regType")),
											cursor.getInt(cursor.getColumnIndex("acq")),
											cursor.getInt(cursor.getColumnIndex("synced")),
											cursor.getString(cursor.getColumnIndex("active"))));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :15 "+ ex.getMessage());
			mAcquiredAttendeeList = null;
		}
		return mAcquiredAttendeeList;
	}
	
	/**
	 * Removes every lead row; "1" as the where clause matches all rows. The trace text is written
	 * before the database is opened.
	 */
	public void deleteTable() {
		logDelLead();
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("leadpod", "1", null);
		db.close();
	}
	
	/**
	 * Removes every action code after writing the logDelAction trace text.
	 */
	public void deleteTableActionCodes() {
		logDelAction();
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("actionCodes", "1", null);
		db.close();
	}
	
	/**
	 * Clears the activity log; no trace text is written for this one.
	 */
	public void deleteTableLog() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("log", "1", null);
		db.close();
	}
	
	/**
	 * Loads acquired, active leads and sorts them newest dateModified first. An unparseable or
	 * null dateModified makes the comparator throw; the outer catch then returns the list as it
	 * stands, with no promised order, and leaves the cursor and database open.
	 */
	public ArrayList<Attendee> getRecentlyModifiedAttendees() {
		ArrayList<Attendee> mRecentAttendeeList = new ArrayList<Attendee>();
		Cursor cursor;
		String selectQuery;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select * from leadpod where acq=1 and active='1'";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String active = cursor.getString(cursor.getColumnIndex("active"));
					if(active.equalsIgnoreCase("1")){
						String s = cursor.getString(cursor.getColumnIndex("badgeNumber"));
						String rp = s.replace("ZG#-7", "'");
						mRecentAttendeeList.add(new Attendee(cursor.getInt(cursor
								.getColumnIndex("Id")), rp,
								cursor.getString(cursor
										.getColumnIndex("firstName")), cursor
										.getString(cursor
												.getColumnIndex("lastName")), cursor
										.getString(cursor.getColumnIndex("title")),
										cursor.getString(cursor
												.getColumnIndex("company")), cursor
										.getString(cursor
												.getColumnIndex("actionCodes")), cursor
										.getString(cursor.getColumnIndex("address1")),
										cursor.getString(cursor
												.getColumnIndex("address2")), cursor
										.getString(cursor.getColumnIndex("city")),
										cursor.getString(cursor
												.getColumnIndex("postalCode")), cursor
										.getString(cursor.getColumnIndex("state")),
										cursor.getString(cursor
												.getColumnIndex("workPhoneExt")),
										cursor.getString(cursor
												.getColumnIndex("workPhone")), cursor
										.getString(cursor.getColumnIndex("mobilePhone")),
										cursor.getString(cursor
												.getColumnIndex("faxNumber")), cursor
										.getString(cursor.getColumnIndex("webURL")),
										cursor.getString(cursor.getColumnIndex("emailAddress")),
										cursor.getString(cursor.getColumnIndex("note")),
										cursor.getString(cursor.getColumnIndex("nation")),
										cursor.getString(cursor.getColumnIndex("dateCreated")),
										cursor.getString(cursor.getColumnIndex("dateModified")),
										cursor.getString(cursor.getColumnIndex("local_reg_key")),
										cursor.getString(cursor.getColumnIndex("reg_key")),
										cursor.getString(cursor.getColumnIndex("regType")),
											cursor.getInt(cursor.getColumnIndex("acq")),
											cursor.getInt(cursor.getColumnIndex("synced")),
											cursor.getString(cursor.getColumnIndex("active"))));
					}
				} while (cursor.moveToNext());
			}
			Collections.sort(mRecentAttendeeList, new Comparator<Attendee>() {
				// One formatter serves every compare call in this sort; hh with a expects a
				// 12-hour hour and the default locale's AM/PM text.
				SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");
				@Override
				public int compare(Attendee o1, Attendee o2) {
					try {
						// o2 is compared to o1, which reverses the natural order, so later dates
						// come first and index 0 is the most recent.
						return f.parse(o2.getDateMod()).compareTo(f.parse(o1.getDateMod()));
					} catch (ParseException e) {
						UtilityExpo.appendLogExpo("Crashed :16 "+ e.getMessage());
						throw new IllegalArgumentException(e);
					}
				}
			});
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :17 "+ ex.getMessage());
		}
		return mRecentAttendeeList;
	}
	
	/**
	 * Soft-deletes a lead: active becomes '0' and synced 0, so the row drops out of every
	 * active-filtered list but appears in getNeedToSyncAttendeesSignOut and deletedLeads until it
	 * is uploaded. Success needs exactly one updated row. No match gives false, and if several
	 * rows share the badge they are all changed yet false is still returned.
	 */
	public boolean deleteAttendeePrepare(String badge) {
		int delete = 0;
		boolean success = true;
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("synced", 0);
			values.put("active", "0");
			badge = badge.replaceAll("'", "ZG#-7");
			logUpdateLead();
			delete = database.update("leadpod", values, "badgeNumber = ?", new String[] { badge });
			database.close();
			success = (delete == 1);
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :18 "+ ex.getMessage());
			success = false;
		}
		return success;
	}
	
	/**
	 * Reports whether any acquired, active lead still has synced=0; an error also gives false.
	 */
	public boolean isNotSynced() {
		boolean found = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "select * from leadpod where acq=1 and active='1' and synced=0";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				found = true;
			}
			cursor.close();
			database.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :19 "+ ex.getMessage());
		}
		return found;
	}
	
	/**
	 * Gathers rows with unknownBadge=1 whose dateLastTried, parsed as "MMM dd, yyyy HH:mm", lies
	 * at least 1000 ms before now, and returns their badges with apostrophes restored. Their local
	 * keys are joined into the reconciliation trace line. A parse failure on any row jumps to the
	 * catch, so the badges found so far are returned and neither reconciliation line is written.
	 */
	public ArrayList<String> isUnknownLead() {
		boolean found = false;
		ArrayList<String> badge = new ArrayList<String>();
		// Starts as a newline; each match appends its quoted key and ",\n". Example: keys k1 and
		// k2 give "\n\"k1\",\n\"k2\",\n" inside the parentheses of the log line.
		String rep = "\n";
		Cursor cursor = null;
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			String selectQuery = "select badgeNumber, dateLastTried, local_reg_key from leadpod where unknownBadge=1";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					// The pattern uses the default locale, so the month abbreviation stored in
					// dateLastTried has to be in that locale's form.
					SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy HH:mm");
					Date currentDate = new Date();
					Date lastTried = df.parse(cursor.getString(cursor.getColumnIndex("dateLastTried")));
					long diff = currentDate.getTime() - lastTried.getTime();
					// A row tried less than a second ago is left out of this run.
					if(diff >= 1000){
						found = true;
						rep = rep + "\"" + cursor.getString(cursor.getColumnIndex("local_reg_key")) + "\"" + ",\n";
						String s = cursor.getString(cursor.getColumnIndex("badgeNumber"));
						badge.add(s.replace("ZG#-7", "'"));
					}
				} while (cursor.moveToNext());
			}
			// found only chooses which wording is logged; the returned list is built separately.
			if(found){
				UtilityExpo.appendLog("Reconciliation Process started ("+rep+")");
				UtilityExpo.appendLogExpo("Reconciliation Process started ("+rep+")");
			} else {
				UtilityExpo.appendLog("Reconciliation Process started");
				UtilityExpo.appendLogExpo("Reconciliation Process started");
			}
			cursor.close();
			database.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :20 "+ ex.getMessage());
		}
		return badge;
	}
	
	/**
	 * Applies values to the lead with this badge. Both trace lines are written first, so they
	 * appear even when no row matches. The WHERE uses the badge read back from the cursor, already
	 * in tokenised form, and it changes every row with that badge, not only the first one found.
	 */
	public void updateUnknownLead(String badge, ContentValues values) {
		UtilityExpo.appendLog("Orphan badge number removed from list "+badge);
		UtilityExpo.appendLogExpo("Orphan badge number removed from list "+badge);
		Cursor cursor = null;
		String selectQuery;
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			badge = badge.replaceAll("'", "ZG#-7");
			selectQuery = "select * from leadpod where badgeNumber='"+badge+"'";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()){
				logUpdateLead();
				database.update("leadpod", values, "badgeNumber = ?", new String[] { cursor.getString(cursor.getColumnIndex("badgeNumber")) });
			}
			cursor.close();
			database.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :21 "+ ex.getMessage());
		}
	}
	
	/**
	 * Counts every row in leadpod, acquired or not and active or not; 0 on error.
	 */
	public int totalLeads() {
		int count = 0;
		Cursor cursor = null;
		String selectQuery;
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "SELECT * FROM leadpod";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst())
				count = cursor.getCount();
			cursor.close();
			database.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :22 "+ ex.getMessage());
		}
		return count;
	}
	
	/**
	 * Counts acquired leads soft-deleted by deleteAttendeePrepare (active '0'), whether or not
	 * they have synced since.
	 */
	public int deletedLeads() {
		int delete = 0;
		Cursor cursor = null;
		String selectQuery;
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select acq from leadpod where acq=1 and active='0'";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst())
				delete = cursor.getCount();
			cursor.close();
			database.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :23 "+ ex.getMessage());
		}
		return delete;
	}
	
	/**
	 * Returns the badge, apostrophes restored, of the acquired, active lead with the latest
	 * dateModified, using the same pattern and descending comparison as
	 * getRecentlyModifiedAttendees. Each row becomes a map with keys badge and date, so only those
	 * two columns are read. Returns "" when nothing qualifies, and also when a date fails to
	 * parse, because the throw skips the assignment.
	 */
	public String getLatestAttendee() {
		Cursor cursor;
		String selectQuery;
		ArrayList<HashMap<String, String>> mRecentAttendeeList = new ArrayList<HashMap<String, String>>();
		String s="";
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select badgeNumber, dateModified from leadpod where acq=1 and active='1'";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					HashMap<String,String> m = new HashMap<String,String>();
					String b = cursor.getString(cursor.getColumnIndex("badgeNumber"));
					String rp = b.replace("ZG#-7", "'");
					m.put("badge", rp);
					m.put("date", cursor.getString(cursor.getColumnIndex("dateModified")));
					mRecentAttendeeList.add(m);
				} while (cursor.moveToNext());
				Collections.sort(mRecentAttendeeList, new Comparator<HashMap<String, String>>() {
					SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");
					@Override
					public int compare(HashMap<String, String> o1, HashMap<String, String> o2) {
						try {
							return f.parse(o2.get("date")).compareTo(f.parse(o1.get("date")));
						} catch (ParseException e) {
							UtilityExpo.appendLogExpo("Crashed :24 "+ e.getMessage());
							throw new IllegalArgumentException(e);
						}
					}
				});
				s = mRecentAttendeeList.get(0).get("badge");
			}
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :25 "+ ex.getMessage());
		}
		return s;
	}
	
	/**
	 * Looks up the Id of the action code whose key equals s, bound as a parameter. Gives -1 when
	 * no code has that key or on error, and the first match if keys repeat.
	 */
	public int getActionCodesId(String s) {
		int id = -1;
		Cursor cursor = null;
		String selectQuery;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			selectQuery = "SELECT Id FROM actionCodes where key=?";
			cursor = db.rawQuery(selectQuery, new String[] { s });
			if (cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndex("Id"));
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :26 "+ ex.getMessage());
		}
		return id;
	}
	
	/**
	 * Turns a comma-separated list of action-code keys into a display string of their names, each
	 * prefixed by a newline and " - ". The split also strips spaces around each comma, and one ?
	 * is made per key so every key is bound rather than inlined. Example: "a, b,c" gives keys a, b
	 * and c and placeholders "?,?,?", and the names come back in database order, not input order.
	 * Keys with no code are skipped; a repeated key yields its name once.
	 */
	public String getActionNamesFromId(String s) {
		String myName = "";
		Cursor cursor = null;
		String selectQuery;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			List<String> myList = Arrays.asList(s.split("\\s*,\\s*"));
			int max =myList.size();
			if(max > 0){
				String newCommaJoined = "";
				for (int i = 0; i < max; i++) {
					newCommaJoined += "?"+",";
				}
				// Drops the loop's trailing comma: for three keys "?,?,?," becomes "?,?,?".
				if(!newCommaJoined.equalsIgnoreCase(""))
					newCommaJoined = newCommaJoined.substring(0, newCommaJoined.length() - 1);
				selectQuery = "select name from actionCodes where key in ("+newCommaJoined+")";
				cursor = db.rawQuery(selectQuery, myList.toArray(new String[0]));
				if (cursor.moveToFirst()) {
					do{
						myName += "\n" + " - " + cursor.getString(0);
					}while(cursor.moveToNext());
				}
			}
			// cursor stays null when the split yields no keys, as for the input ",", so the query
			// never runs.
			if(cursor != null)
				cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :27 "+ ex.getMessage());
		}
		return myName;
	}
	
	/**
	 * Returns s itself when an action code with that key exists and "" otherwise, so it serves as
	 * a presence test for one key; errors also give "".
	 */
	public String getActionCodesHotCall(String s) {
		String key = "";
		Cursor cursor = null;
		String selectQuery;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			selectQuery = "SELECT key FROM actionCodes where key=?";
			cursor = db.rawQuery(selectQuery, new String[] { s });
			if (cursor.moveToFirst()) {
				key = cursor.getString(cursor.getColumnIndex("key"));
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :28 "+ ex.getMessage());
		}
		return key;
	}
	
	/**
	 * Backfills local_reg_key for rows whose key is the empty string; rows holding NULL do not
	 * match = ''. Each row gets a fresh UUID, and the single values object is reused, so each put
	 * replaces the previous key. The update matches the badge as stored, so no tokenising is
	 * needed, and rows sharing a badge end up with the key from the last of their iterations.
	 * Returns false only on an exception; no matching rows still gives true.
	 */
	public boolean fixRegKey() {
		boolean success = true;
		Cursor cursor = null;
		String selectQuery;
		ContentValues values = new ContentValues();
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select badgeNumber from leadpod where local_reg_key=''";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()){
				do {
					String reg_key = UUID.randomUUID().toString();
					values.put("local_reg_key", reg_key);
					String badge = cursor.getString(cursor.getColumnIndex("badgeNumber"));
					logUpdateLead();
					database.update("leadpod", values, "badgeNumber = ?", new String[] { badge });
					String rep = badge.replace("ZG#-7", "'");
					UtilityExpo.appendLogExpo("Database-update : updated table leadpod values : "+ values + " with badge number "+ rep);
				}while(cursor.moveToNext());
			}
			cursor.close();
			database.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :29 "+ ex.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Writes a log row on the caller's open database rather than getting and closing its own, so
	 * the caller's handle stays usable for the update that follows. The time reads
	 * hour:minute:second, a lower-case am/pm marker, then month/day/year, in the default time
	 * zone; HH is the 24-hour field, so the marker sits beside a 24-hour hour. Failures are
	 * printed only and never reach the caller.
	 */
	private void insertLogLocRegKey(SQLiteDatabase database, String badge){
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss a MM/dd/yyyy");
			sdf.setTimeZone(TimeZone.getDefault());
			DateFormatSymbols symbols = new DateFormatSymbols();
			symbols.setAmPmStrings(new String[] { "am", "pm" });
			sdf.setDateFormatSymbols(symbols);
			String formattedDate = sdf.format(new Date());
			ContentValues valuesLog = new ContentValues();
			valuesLog.put("source", "ActivityLogTypeOther");
			String rep = badge.replaceAll("ZG#-7", "'");
			valuesLog.put("title", "Fixing Reg Key for "+ rep);
			valuesLog.put("description", "Fixing reg key on db update");
			valuesLog.put("time", formattedDate);
			database.insert("log", null, valuesLog);
			logLogging();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * True when any row has this badge after tokenising, whatever its acq or active state; false
	 * when none matches or on error.
	 */
	public boolean isBadgeExist(String badge){
		boolean available = false;
		String selectQuery;
		Cursor cursor = null;
		try{
			SQLiteDatabase database = this.getWritableDatabase();
			selectQuery = "select * from leadpod where badgeNumber='"+badge.replace("'", "ZG#-7")+"'";
			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst())
				available = true;
			cursor.close();
			database.close();
		}catch(Exception ex){
			ex.printStackTrace();
			UtilityExpo.appendLogExpo("Crashed :30 "+ ex.getMessage());
		}
		return available;
	}

	/**
	 * Writes only fixed trace text describing a log insert; it touches no table. insertIntoDbLog
	 * and insertLogLocRegKey call it after their inserts.
	 */
	private void logLogging(){
		UtilityExpo.appendLogExpo("Insert Activity Log In Local Database(insertLogEntryWithTitle).");
		UtilityExpo.appendLogExpo("INSERT INTO log (\n" + 
				"\t\tsource,\n" + 
				"\t\ttitle,\n" + 
				"\t\tdescription,\n" + 
				"\t\ttime\n" + 
				") VALUES(?,?,?,?);");
	}
	
	/**
	 * Fixed trace text that deleteTableActionCodes writes before it clears its table.
	 */
	private void logDelAction(){
		UtilityExpo.appendLogExpo("Delete Action Code In Local Database(deleteActionCodes).");
		UtilityExpo.appendLogExpo("DELETE FROM\n" + 
				"\t\tlog;");
	}
	
	/**
	 * Fixed trace text that deleteTable writes before the lead rows are removed.
	 */
	private void logDelLead(){
		UtilityExpo.appendLogExpo("Delete Customers Action Code In Local Database(deleteActionCodes).");
		UtilityExpo.appendLogExpo("DELETE FROM\n" + 
				"\t\tleadpod;");
	}
	
	/**
	 * Public trace writer describing an action-code insert; it writes text only and changes no
	 * table.
	 */
	public void logInsAction(){
		UtilityExpo.appendLogExpo("Insert Action Codes To Local Database(insertActionCodes).");
		UtilityExpo.appendLogExpo("INSERT INTO actionCodes (\n" + 
				"\t\tname,\n" + 
				"\t\tkey,\n" + 
				"\t\ttype,\n" + 
				"\t\tcode\n" + 
				") VALUES(?,?,?,?);");
	}
	
	/**
	 * Called by updateRow just before it inserts a new lead. The text is fixed and does not
	 * reflect the values actually inserted.
	 */
	public void logInsLead(){
		UtilityExpo.appendLogExpo("Insert Customers To Local Database(commanInsertCustomer).");
		UtilityExpo.appendLogExpo("INSERT INTO leadpod (\n" + 
				"\t\treg_key,\n" + 
				"\t\tbadgeNumber,\n" + 
				"\t\tfirstName,\n" + 
				"\t\tlastName,\n" + 
				"\t\tcompany,\n" + 
				"\t\ttitle,\n" + 
				"\t\taddress1,\n" + 
				"\t\taddress2,\n" + 
				"\t\tcity,\n" + 
				"\t\tstate,\n" + 
				"\t\tpostalCode,\n" + 
				"\t\tnation,\n" + 
				"\t\tworkPhone,\n" + 
				"\t\tworkPhoneExt,\n" + 
				"\t\tfaxNumber,\n" + 
				"\t\tmobilePhone,\n" + 
				"\t\temailAddress,\n" + 
				"\t\twebURL,\n" + 
				"\t\tregType,\n" + 
				"\t\tnote,\n" + 
				"\t\tdateCreated,\n" + 
				"\t\tdateModified,\n" + 
				"\t\tdateSyned,\n" + 
				"\t\tacq,\n" + 
				"\t\tactive,\n" + 
				"\t\tlocal_reg_key\n" + 
				") VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
	}
	/**
	 * Called before the leadpod updates in deleteAttendeePrepare, updateUnknownLead and fixRegKey.
	 * The text always describes a full-row update keyed by Id, whichever columns the real call
	 * changes.
	 */
	public void logUpdateLead(){
		UtilityExpo.appendLogExpo("Update Customer Table In Local Database(updateCustomer).");
		UtilityExpo.appendLogExpo("UPDATE" + "\n" + 
				"leadpod" + "\n" + 
				"SET" + "\n" + 
				"\t\treg_key = ?,\n" + 
				"\t\tbadgeNumber = ?,\n" + 
				"\t\tfirstName = ?,\n" + 
				"\t\tlastName = ?,\n" + 
				"\t\tcompany = ?,\n" + 
				"\t\ttitle = ?,\n" + 
				"\t\taddress1 = ?,\n" + 
				"\t\taddress2 = ?,\n" + 
				"\t\tcity = ?,\n" + 
				"\t\tstate = ?,\n" + 
				"\t\tpostalCode = ?,\n" + 
				"\t\tnation = ?,\n" + 
				"\t\tworkPhone = ?,\n" + 
				"\t\tworkPhoneExt = ?,\n" + 
				"\t\tfaxNumber = ?,\n" + 
				"\t\tmobilePhone = ?,\n" + 
				"\t\temailAddress = ?,\n" + 
				"\t\twebURL = ?,\n" + 
				"\t\tregType = ?,\n" + 
				"\t\tnote = ?,\n" + 
				"\t\tdateCreated = ?,\n" + 
				"\t\tdateModified = ?,\n" + 
				"\t\tdateSyned = ?,\n" + 
				"\t\tacq = ?,\n" + 
				"\t\tactive = ?,\n" + 
				"\t\tlocal_reg_key = ?" + "\n" + 
				"WHERE" + "\n" + 
				"\t\tId = ?;");
	}

	/**
	 * Base for schema patches: apply and revert both default to doing nothing, so a subclass
	 * overrides only the step it needs, as the PATCHES entry does with apply.
	 */
	private static class Patch {
		public void apply(SQLiteDatabase db) {
			// Default: do nothing
		}
		
		public void revert(SQLiteDatabase db) {
			// Default: do nothing
		}
	}
}
