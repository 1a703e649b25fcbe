/*
 * Keeps the SDK's settings, stored files, transaction register and offline request queue in one
 * SQLCipher-encrypted SQLite database under the app's files directory, reached through a single
 * static instance. initialise first moves older databases forward: it copies a legacy properties
 * file into an encrypted file, then exports that file from SQLCipher 3 format into the current
 * location. After that it opens the database, and the open-helper callbacks either build the
 * schema or step it up through numbered version blocks. Callers then use getInstance and typed
 * get/set pairs that store values as text in name/value tables, file rows keyed by identifier, and
 * register and queue rows linked by register id and by user reference. closeDatabase clears the
 * instance, so getInstance throws until initialise runs again.
 */
package com.tellalix.chipdnamobile;

import net.iharder.Base64;

import android.content.ContentValues;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * Extends SQLCipher's SQLiteOpenHelper, so opening with a password runs onCreate for a new file,
 * or onUpgrade when the stored user version is below databaseVersion. Each PropertyStore owns one
 * writable handle in the database field, and the instance methods use it. The migration helpers
 * instead receive the handle that is being upgraded.
 */
class PropertyStore extends SQLiteOpenHelper {
	/**
	 * Opens a named database once, only to write a user version onto it. Its onCreate and
	 * onUpgrade are empty, so opening it changes no tables. migrateLegacyDatabases constructs it
	 * purely for that side effect after an export.
	 */
	static class DatabaseVersioner extends SQLiteOpenHelper {
		DatabaseVersioner(String databaseName, String password, int version, Context context) throws ChipDnaMobileException {
			super(context, databaseName, null, version);

			try {
				// Opening through the helper may call the empty callbacks, and the explicit
				// setVersion afterwards fixes the value in either case. A wrong password or an
				// unreadable file surfaces as SQLException, which is turned into FailedToMigrate.
				SQLiteDatabase database = getWritableDatabase(password);
				database.setVersion(version);
				database.close();
			} catch (SQLException e) {
				throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
			}
		}

		@Override
		public void onCreate(SQLiteDatabase database) {}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
	}

	/**
	 * The four package-visible names (properties, tms_properties, transaction_data,
	 * transaction_details) are name/value tables. The generic property methods build REPLACE and
	 * SELECT statements on the name and value columns, so these are the only tables they can
	 * target. The private names are used only through their dedicated methods.
	 */
	class TableNames {
		// Collections
		static final String propertiesTable = "properties";
		static final String tmsPropertiesTable = "tms_properties";
		static final String transactionDataTable = "transaction_data";
		static final String transactionDetailsTable = "transaction_details";
		private static final String filesTable = "files";
		private static final String offlineRecordsTable = "offline_records";
		private static final String deviceEventRecordsTable = "device_event_records";

		private static final String transactionRegisterTable = "transaction_register";
		private static final String offlineQueueTable = "offline_queue";
	}

	/**
	 * Column names of offline_queue. insertOfflineQueueEntry and the queue readers pair each
	 * column with an entry field, for example last_retry with getAmount and register_id with
	 * getLastAttemptTime. The pairing must stay identical on the write side and the read side.
	 */
	private class OfflineQueueColumns {
		private static final String idColumn = "id";
		private static final String dateTimeColumn = "date_time";
		private static final String lastRetryColumn = "last_retry";
		private static final String serverUrlColumn = "server_url";
		private static final String serverTimeoutColumn = "server_timeout";
		private static final String requestXmlColumn = "request_xml";
		private static final String stateColumn = "state"; //OfflineRequestState enum as string
		private static final String errorsColumn = "errors";
		private static final String typeColumn = "type"; //OfflineRequestType
		private static final String registerIdColumn = "register_id";
		private static final String userReferenceColumn = "user_reference";
	}

	/**
	 * Column names of transaction_register. id is the AUTOINCREMENT key that
	 * offline_queue.register_id refers to. user_reference is the key that the pending-total and
	 * per-type queries join on. The writers and getTransactionRegisterEntry pair columns with
	 * entry fields, such as terminal_id with the failure reason and date_time with the error code,
	 * and both sides must agree.
	 */
	private class TransactionRegisterColumns {
		private static final String idColumn = "id";
		private static final String userReferenceColumn = "user_reference";
		private static final String amountColumn = "amount";
		private static final String gratuityColumn = "gratuity";
		private static final String environmentColumn = "environment";
		private static final String currencyColumn = "currency";
		private static final String stateColumn = "state";
		private static final String transactionTypeColumn = "transaction_type";
		private static final String transactionDetailsColumn = "transaction_details";
		private static final String completionDataColumn = "completion_data";
		private static final String resultColumn = "result";
		private static final String closedColumn = "closed";
		private static final String terminalIdColumn = "terminal_id";
		private static final String transactionKeyColumn = "transaction_key";
		private static final String linkedRefundsColumn = "linked_refunds";
		private static final String dateTimeColumn = "date_time";
		private static final String completionStateColumn = "completion_state";
		private static final String completionStateDateTimeColumn = "completion_state_date_time";
	}

	/**
	 * Column names of offline_records, a subset of which is also used for device_event_records.
	 * guid is the AUTOINCREMENT key. Within this class these tables are read only by onUpgrade
	 * helpers, which copy their rows into the register and queue tables.
	 */
	private class OfflineRecordColumns {
		private static final String guidColumn = "guid";
		private static final String dateAndTimeColumn = "date_and_time";
		private static final String lastRetryDateAndTimeColumn = "last_retry_date_and_time";
		private static final String serverUrlColumn = "server_url";
		private static final String serverTimeoutColumn = "server_timeout";
		private static final String requestXmlColumn = "request_xml";
		private static final String stateColumn = "state";
		private static final String typeColumn = "type";
		private static final String authTypeColumn = "auth_type";
		private static final String errorCodesColumn = "error_codes";
		private static final String amountColumn = "amount";
		private static final String gratuityColumn = "gratuity";
		private static final String referenceColumn = "reference";
		private static final String liveModeColumn = "live_mode";
		private static final String scopeColumn = "scope";
		private static final String linkedCardEaseRefColumn = "linked_card_ease_ref";
	}

	// Saved transaction details collection labels

	static final String lastTransactionDetails = "last_transaction_details";
	static final String lastRefundDetails = "last_refund_details";

	// Collection for files table

	private static final String identifierColumn = "identifier";
	private static final String versionColumn = "version";
	private static final String dataColumn = "data";
	private static final String filenameColumn = "filename";
	private static final String fileCategoryColumn = "fileCategory";
	private static final String pinpadTypeColumn = "pinpadType";

	// Collection for key-value pairs

	private static final String nameColumn = "name";
	private static final String valueColumn = "value";

	// Database files

	private static final String legacyPropertiesDbName = "ChipDnaMobileProperties.db";
	private static final String legacyCardEaseDbName = "CardEaseMobilePropertiesE.db";

	/**
	 * The current database lives at the files directory plus NMI/ChipDNA/ChipDnaMobile.db, as
	 * built by getDatabaseFile, not in the default databases directory. tmsUpdateDbName is only
	 * ever deleted in this class.
	 */
	private static final String chipDnaDirectory = "NMI" + File.separator + "ChipDNA";
	private static final String chipDnaDbName = "ChipDnaMobile.db";
	private static final String tmsUpdateDbName = "TmsUpdateProperty.db";

	/**
	 * Schema version passed to the open helper. Raising it makes the next open call onUpgrade with
	 * the stored version as oldVersion. The numbered blocks there go no higher than 15, so a
	 * database at 16 to 19 runs only the steps onUpgrade always performs.
	 */
	private static final int databaseVersion = 20;

	/**
	 * Check that the given password opens the existing database, then close it again.
	 * When no database file exists yet, true is returned straight away.
	 *
	 * @param password to be used for database encryption
	 * @param context  for accessing files
	 * @return false if the database could not be opened with the password
	 */
	static boolean createDatabase(String password, Context context) {
		if (password == null) {
			throw new IllegalArgumentException("Password cannot be null");
		}
		if (password.length() == 0) {
			throw new IllegalArgumentException("Password cannot be empty");
		}

		// Nothing exists to test yet, so any password is reported as correct. Only the file named
		// by getDatabaseFile is checked here, not the legacy names.
		if (isDatabaseAbsent(context)) {
			return true;
		}

		// Opening through the constructor checks the key and may also run onCreate or onUpgrade.
		// The result is stored in the shared instance, and the finally block closes it and sets it
		// to null, so getInstance throws after this call until initialise runs. A failed open
		// leaves whatever instance was already set, and the same finally block closes that one.
		try {
			instance = new PropertyStore(password, context);
		} catch (ChipDnaMobileException e) {
			return false;
		} finally {
			if (instance != null) {
				closeDatabase();
			}
		}

		return true;
	}

	/**
	 * The single open store. initialise and createDatabase set it and closeDatabase clears it.
	 * initialise, isInitialised, getInstance and closeDatabase synchronize on the class while
	 * touching it.
	 */
	private static PropertyStore instance;
	/**
	 * Writable handle, opened once in the constructor with the password and reused for every
	 * instance operation until closeDatabase closes it.
	 */
	private SQLiteDatabase database;

	static synchronized void initialise(String password, Context context) throws ChipDnaMobileException {
		// Migration runs first because it can produce the file that the constructor then opens. A
		// ChipDnaMobileException from either step propagates and leaves instance unchanged.
		migrateLegacyDatabases(password, context);
		instance = new PropertyStore(password, context);
	}

	static synchronized boolean isInitialised() {
		return instance != null;
	}

	/**
	 * Runs two stages in order. First, a legacy properties file, if present, is exported into the
	 * legacyCardEaseDbName file. Second, a legacyCardEaseDbName file, whether it existed before or
	 * was just made by the first stage, is exported into the SQLCipher 4 file under the files
	 * directory and then deleted. A missing source file skips its stage, so on later launches the
	 * method finds nothing to do.
	 */
	private static void migrateLegacyDatabases(String password, Context context) throws ChipDnaMobileException {

		// Check legacy database
		File db = context.getDatabasePath(legacyPropertiesDbName);
		if (db.exists()) {
			Timber.i("Migrating database");
			// The legacy file is opened with an empty key. Its user version is read before the
			// export so that it can be written onto the copy afterwards.
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, "", null);
			int version = database.getVersion();

			// ATTACH with KEY opens or creates the legacyCardEaseDbName file encrypted with the
			// password. sqlcipher_export then copies every table and row from the main database
			// into it, and DETACH releases it before the source is closed.
			database.execSQL("ATTACH DATABASE ? AS encrypted KEY ?;",
					new Object[]{context.getDatabasePath(legacyCardEaseDbName).getAbsolutePath(), password});
			database.rawExecSQL(String.format("SELECT sqlcipher_export('encrypted')"));
			database.rawExecSQL(String.format("DETACH DATABASE encrypted"));
			database.close();

			// Constructed only for its side effect: the copied file receives the legacy user
			// version, so the second stage and onUpgrade see the right oldVersion.
			new DatabaseVersioner(legacyCardEaseDbName, password, version, context);

			// The legacy files are removed only after the export and the versioning have
			// succeeded. If either one threw, the legacy file stays and the whole stage runs again
			// next time.
			context.deleteDatabase(tmsUpdateDbName);
			context.deleteDatabase(legacyPropertiesDbName);
		}

		// Check CardEase database
		db = context.getDatabasePath(legacyCardEaseDbName);
		if (db.exists()) {
			// Both the directory creation and the later target check throw FailedToMigrate instead
			// of continuing, which leaves the source file in place for another attempt.
			File dir = new File(context.getFilesDir(), chipDnaDirectory);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Timber.w("Migration failed - Failed to create directory structure");
					throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
				}
			}
			File dbv4 = new File(dir, chipDnaDbName);
			// The source is deleted only after the target exists. A target found alongside an
			// intact source therefore comes from an unfinished attempt, and it is removed before
			// exporting again.
			if (dbv4.exists()) {
				//This will be the incomplete database from the last migration attempt
				dbv4.delete();
			}

			//Migrate to database using SQLCipher 4
			migrateToV4(db, dbv4, password);

			//Check that the new database exists, if so clean up, if not throw exception
			if (dbv4.exists()) {
				//Delete the legacy database
				if (!db.delete()) {
					// Reaching this point means the target file exists. A failed delete of the
					// source also throws, because on the next launch the source would still be
					// present and the export would run again over the target.
					Timber.w("Failed to clean up after successful migration.");
					throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
				}
			} else {
				Timber.w("Failed to create ChipDNAMobile database.");
				throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
			}
		}
	}

	/**
	 * Pure path construction that creates nothing on disk; callers check existence themselves, as
	 * isDatabaseAbsent does.
	 */
	static File getDatabaseFile(Context context) {
		File dir = new File(context.getFilesDir(), chipDnaDirectory);
		return new File(dir, chipDnaDbName);
	}

	/**
	 * Open the legacy database encrypted through SQLCipher 3, create the target database through SQLCipher 4 and export
	 * all records. Set the user version on the target database to match the version on the legacy.
	 *
	 * @param sourceDatabaseFile SQLCipher 3 encrypted database file to migrate from
	 * @param targetDatabaseFile SQLCipher 4 database file to create with exported records
	 * @param password           to be used for database encryption
	 */
	private static void migrateToV4(File sourceDatabaseFile, File targetDatabaseFile, String password) throws ChipDnaMobileException {
		try {
			// The source is opened through a hook whose postKey sets cipher_compatibility to 3.
			// The SQLCipher 4 library then reads the file with SQLCipher 3 settings.
			SQLiteDatabase v3Database = SQLiteDatabase.openDatabase(
					sourceDatabaseFile.getPath(), password, null, 0, new SQLiteDatabaseHook() {
						@Override
						public void preKey(SQLiteDatabase database) {
						}

						@Override
						public void postKey(SQLiteDatabase database) {
							database.rawExecSQL("PRAGMA cipher_compatibility = 3");
						}
					});

			try {
				// The empty target file is created before ATTACH. An IOException here becomes
				// FailedToMigrate.
				targetDatabaseFile.createNewFile();
			} catch (IOException io) {
				Timber.w(io, "Failed to create database v4 file.");
				throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
			}

			//Copy all records to the new database
			v3Database.execSQL("ATTACH DATABASE ? AS sqlcipher4 KEY ?;",
					new Object[]{targetDatabaseFile.getPath(), password});
			// sqlcipher_export copies every table and row from the source into the attached file,
			// which is keyed with the same password.
			v3Database.rawExecSQL("SELECT sqlcipher_export('sqlcipher4');");
			v3Database.execSQL(String.format("PRAGMA sqlcipher4.user_version = %d;", v3Database.getVersion()));
			v3Database.rawExecSQL("DETACH DATABASE sqlcipher4;");

			// Detaching database does not close it
			v3Database.close();
		} catch (SQLException sqlException) {
			Timber.w(sqlException, "Migration failed to database v4.");
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToMigrate);
		}
	}

	/**
	 * The path comes from getDatabaseFile, so the open helper uses that absolute location instead
	 * of a name in the databases directory. The postKey hook turns cipher_memory_security off on
	 * each open.
	 */
	private PropertyStore(String password, Context context) throws ChipDnaMobileException {
		super(context, getDatabaseFile(context).getPath(), null, databaseVersion, new SQLiteDatabaseHook() {
			@Override
			public void preKey(SQLiteDatabase database) {
			}

			@Override
			public void postKey(SQLiteDatabase database) {
				database.execSQL("PRAGMA cipher_memory_security = OFF;");
			}
		});

		try {
			// getWritableDatabase keys the connection with the password and, within the same call,
			// runs onCreate for a new file or onUpgrade for an older version. An SQLException from
			// keying or from those callbacks becomes FailedToOpen; other runtime exceptions
			// propagate. The database field is assigned only when this call returns, which is why
			// the upgrade helpers take the handle as a parameter.
			database = getWritableDatabase(password);
		} catch (SQLException e) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToOpen);
		}
	}

	/**
	 * Throws the unchecked initialisation exception instead of returning null, so a caller cannot
	 * receive null from this method.
	 */
	static synchronized PropertyStore getInstance() {
		if (!isInitialised()) {
			throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
		}

		return instance;
	}

	/**
	 * Closes the handle and clears the static reference. A PropertyStore reference that a caller
	 * kept still points at the closed handle. With nothing open the call does nothing.
	 */
	static synchronized void closeDatabase() {
		if (instance != null) {
			instance.database.close();
			instance = null;
		}
	}

	/* SQLiteOpenHelper methods */

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only for a file that has no user version, and builds the version-20 schema
		// directly. Every table gets its final columns here, so none of the onUpgrade steps apply
		// to a freshly created database.
		Timber.i("Creating database");
		// Create the table for scalar properties.
		database.execSQL(
				"CREATE TABLE " + TableNames.propertiesTable + " (" +
						nameColumn + " TEXT PRIMARY KEY," +
						valueColumn + " TEXT" +
						");"
		);

		// transaction_data stores text values, while transaction_details stores BLOB values, which
		// setObjectProperty and readObjectProperty use for serialized objects.
		database.execSQL(
				"CREATE TABLE " + TableNames.transactionDataTable + " (" +
						nameColumn + " TEXT PRIMARY KEY," +
						valueColumn + " TEXT" +
						");"
		);

		database.execSQL(
				"CREATE TABLE " + TableNames.transactionDetailsTable + " (" +
						nameColumn + " TEXT PRIMARY KEY," +
						valueColumn + " BLOB" +
						");"
		);

		// Create the table for files.
		StringBuilder createStatementBuilder = new StringBuilder();
		createStatementBuilder.append("CREATE TABLE ");
		createStatementBuilder.append(TableNames.filesTable);
		createStatementBuilder.append(" ( ");
		createStatementBuilder.append(identifierColumn);
		createStatementBuilder.append(" TEXT PRIMARY KEY, ");
		createStatementBuilder.append(versionColumn);
		createStatementBuilder.append(" TEXT , ");
		createStatementBuilder.append(dataColumn);
		createStatementBuilder.append(" BLOB , ");
		createStatementBuilder.append(filenameColumn);
		createStatementBuilder.append(" TEXT , ");
		createStatementBuilder.append(fileCategoryColumn);
		createStatementBuilder.append(" TEXT , ");
		createStatementBuilder.append(pinpadTypeColumn);
		createStatementBuilder.append(" TEXT ); ");

		database.execSQL(createStatementBuilder.toString());

		// tms_properties starts empty here, and onUpgrade drops and recreates it on every upgrade.
		database.execSQL(
				"CREATE TABLE " + TableNames.tmsPropertiesTable + " (" +
						nameColumn + " TEXT PRIMARY KEY," +
						valueColumn + " TEXT" +
						");"
		);

		// Create the table for offline records.
		database.execSQL(
				"CREATE TABLE " + TableNames.offlineRecordsTable + " (" +
						OfflineRecordColumns.guidColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
						OfflineRecordColumns.dateAndTimeColumn + " TEXT," +
						OfflineRecordColumns.lastRetryDateAndTimeColumn + " TEXT," +
						OfflineRecordColumns.serverUrlColumn + " TEXT," +
						OfflineRecordColumns.serverTimeoutColumn + " TEXT," +
						OfflineRecordColumns.requestXmlColumn + " TEXT," +
						OfflineRecordColumns.stateColumn + " TEXT," +
						OfflineRecordColumns.typeColumn + " TEXT," +
						OfflineRecordColumns.authTypeColumn + " TEXT," +
						OfflineRecordColumns.errorCodesColumn + " TEXT," +
						OfflineRecordColumns.amountColumn + " TEXT," +
						OfflineRecordColumns.gratuityColumn + " TEXT," +
						OfflineRecordColumns.referenceColumn + " TEXT," +
						OfflineRecordColumns.liveModeColumn + " TEXT," +
						OfflineRecordColumns.scopeColumn + " TEXT," +
						OfflineRecordColumns.linkedCardEaseRefColumn + " TEXT" +
						");"
		);

		// The three helpers use plain CREATE TABLE and so can run only once per database. They run
		// here for new files, and in onUpgrade only for the version ranges that lack those tables.
		createDeviceEventRecordsTable(database);

		createTransactionRegisterTable(database);

		createOfflineQueueTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Runs during the constructor's open, with oldVersion as stored in the file. Unconditional
		// steps come first: three tables are ensured, a kernel property is moved into files, and
		// tms_properties is recreated. Then the version blocks apply cumulatively; oldVersion 12,
		// for example, runs the 12, 13, 14 and 15 blocks in that order. The blocks must stay in
		// ascending order, because later blocks alter columns and use tables that earlier ones
		// create.
		Timber.i("Upgrading database");

		// CREATE TABLE IF NOT EXISTS makes these three statements harmless on databases that
		// already have the tables. It also guarantees that files exists before the kernel move
		// writes into it.
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + TableNames.transactionDataTable + " (" +
						nameColumn + " TEXT PRIMARY KEY," +
						valueColumn + " TEXT" +
						");"
		);

		database.execSQL(
				"CREATE TABLE IF NOT EXISTS " + TableNames.transactionDetailsTable + " (" +
						nameColumn + " TEXT PRIMARY KEY," +
						valueColumn + " BLOB" +
						");"
		);

		StringBuilder createStatementBuilder = new StringBuilder();
		createStatementBuilder.append("CREATE TABLE IF NOT EXISTS ");
		createStatementBuilder.append(TableNames.filesTable);
		createStatementBuilder.append(" ( ");
		createStatementBuilder.append(identifierColumn);
		createStatementBuilder.append(" TEXT PRIMARY KEY, ");
		createStatementBuilder.append(versionColumn);
		createStatementBuilder.append(" TEXT , ");
		createStatementBuilder.append(dataColumn);
		createStatementBuilder.append(" BLOB , ");
		createStatementBuilder.append(filenameColumn);
		createStatementBuilder.append(" TEXT , ");
		createStatementBuilder.append(fileCategoryColumn);
		createStatementBuilder.append(" TEXT , ");
		createStatementBuilder.append(pinpadTypeColumn);
		createStatementBuilder.append(" TEXT ); ");

		database.execSQL(createStatementBuilder.toString());

		// The kernel move runs on every upgrade but acts only while a property named kernel
		// exists. Both of its branches delete that property, so a later upgrade finds nothing to
		// move.
		String query = "SELECT value FROM " + TableNames.propertiesTable + " WHERE name=?";
		Cursor cursor = database.rawQuery(query, new String[]{"kernel"});
		String kernelValue = null;
		// A null cursor or a missing row leaves kernelValue null, which skips the whole kernel
		// block.
		if (cursor != null && cursor.moveToFirst()) {
			kernelValue = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}

		if (kernelValue != null) {
			String kernelVersion = null;
			cursor = database.rawQuery(query, new String[]{"lastTmsKernelVersion"});
			if (cursor != null && cursor.moveToFirst()) {
				kernelVersion = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}

			byte[] data;
			try {
				// The stored text is Base64-decoded. An IOException takes the branch below instead
				// of failing the upgrade.
				data = Base64.decode(kernelValue, 4);
			} catch (IOException e) {
				// Undecodable kernel data: clear the stored kernel version and drop the property
				database.execSQL(
						"REPLACE INTO " + TableNames.propertiesTable + " (name,value) VALUES (?,?);",
						new Object[]{"lastTmsKernelVersion", ""}
				);
				database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{"kernel"});

				// No file row is written without decoded data; the table rebuilds and version
				// blocks below still run.
				data = null;
			}

			// The row stores the decoded bytes and the last TMS kernel version in files under
			// identifier kernel, with fixed filename, Software category and pinpad type values. It
			// is written only when decoding produced data, and replaceOrThrow overwrites any
			// existing kernel row.
			ContentValues values = new ContentValues();
			values.put(identifierColumn, "kernel");
			values.put(versionColumn, kernelVersion);
			values.put(dataColumn, data);
			values.put(filenameColumn, "f:\\boot");
			values.put(fileCategoryColumn, ChipDnaMobileProperties.FileCategory.Software.toString());
			values.put(pinpadTypeColumn, "THYRON");

			if (data != null) {
				database.replaceOrThrow(TableNames.filesTable, null, values);
			}

			// This delete runs on the success path as well, so after this block finishes the
			// kernel property is gone in both branches.
			database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{"kernel"});
		}

		// The TMS properties table is always recreated empty on upgrade
		database.execSQL("DROP TABLE IF EXISTS " + TableNames.tmsPropertiesTable);

		// Dropping the table first means TMS values never carry over from the old version. The
		// later block for version 10 and below then writes its two flags into this fresh table.
		database.execSQL(
				"CREATE TABLE " + TableNames.tmsPropertiesTable + " (" +
						nameColumn + " TEXT PRIMARY KEY," +
						valueColumn + " TEXT" +
						");"
		);

		// The table created here lacks auth_type, scope and linked_card_ease_ref. The blocks for
		// version 9 and below and for version 12 and below also run for these versions, and they
		// add those columns.
		if (oldVersion <= 5) {
			database.execSQL(
					"CREATE TABLE " + TableNames.offlineRecordsTable + " (" +
							OfflineRecordColumns.guidColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
							OfflineRecordColumns.dateAndTimeColumn + " TEXT," +
							OfflineRecordColumns.lastRetryDateAndTimeColumn + " TEXT," +
							OfflineRecordColumns.serverUrlColumn + " TEXT," +
							OfflineRecordColumns.serverTimeoutColumn + " TEXT," +
							OfflineRecordColumns.requestXmlColumn + " TEXT," +
							OfflineRecordColumns.stateColumn + " TEXT," +
							OfflineRecordColumns.typeColumn + " TEXT," +
							OfflineRecordColumns.errorCodesColumn + " TEXT," +
							OfflineRecordColumns.amountColumn + " TEXT," +
							OfflineRecordColumns.gratuityColumn + " TEXT," +
							OfflineRecordColumns.referenceColumn + " TEXT," +
							OfflineRecordColumns.liveModeColumn + " TEXT" +
							");"
			);
		}

		// Only a version of exactly 6 gets the gratuity column added, and every existing row then
		// gets gratuity 0.
		if (oldVersion == 6) {
			database.execSQL("ALTER TABLE " + TableNames.offlineRecordsTable + " ADD " + OfflineRecordColumns.gratuityColumn + " TEXT AFTER " + OfflineRecordColumns.amountColumn + ";");
			ContentValues values = new ContentValues();
			values.put(OfflineRecordColumns.gratuityColumn, "0");
			database.update(TableNames.offlineRecordsTable, values, null, null);
		}

		if (oldVersion <= 7) {
			// Fold the boolean properties into bit flags: 1 = ICC, 2 = swipe, 4 = contactless ICC, 8 = contactless swipe
			CardDataCapability capability = new CardDataCapability();

			String iccRefundSignatureCheckRequired = "iccRefundSignatureCheckRequired";
			String swipeRefundSignatureCheckRequired = "swipeRefundSignatureCheckRequired";
			String contactlessIccSignatureCheckRequired = "contactlessIccSignatureCheckRequired";
			String contactlessMagstripeSignatureCheckRequired = "contactlessMagstripeSignatureCheckRequired";
			String refundSignatureCheckRequired = "refundSignatureCheckRequired";

			// The refund fold runs only if iccRefundSignatureCheckRequired exists; the other three
			// names default to false when absent. For example, ICC and contactless ICC true with
			// the rest false gives 1 | 4 = 5, which is written as refundSignatureCheckRequired.
			String value = readStringProperty(database, TableNames.propertiesTable, iccRefundSignatureCheckRequired, null);
			if (value != null) {
				boolean iccRefundSigCheck = readBooleanProperty(database, TableNames.propertiesTable, iccRefundSignatureCheckRequired, false);
				boolean swipeRefundSigCheck = readBooleanProperty(database, TableNames.propertiesTable, swipeRefundSignatureCheckRequired, false);
				boolean contactlessIccRefundSigCheck = readBooleanProperty(database, TableNames.propertiesTable, contactlessIccSignatureCheckRequired, false);
				boolean contactlessSwipeRefundSigCheck = readBooleanProperty(database, TableNames.propertiesTable, contactlessMagstripeSignatureCheckRequired, false);

				if (iccRefundSigCheck) {
					capability.flags |= 1;
				}
				if (swipeRefundSigCheck) {
					capability.flags |= 2;
				}
				if (contactlessIccRefundSigCheck) {
					capability.flags |= 4;
				}
				if (contactlessSwipeRefundSigCheck) {
					capability.flags |= 8;
				}

				// The four old properties are deleted only after the combined value has been
				// written. A write failure is logged, keeps the old properties, and the upgrade
				// carries on.
				try {
					writeIntProperty(database, TableNames.propertiesTable, refundSignatureCheckRequired, capability.flags);

					database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{iccRefundSignatureCheckRequired});
					database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{swipeRefundSignatureCheckRequired});
					database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{contactlessIccSignatureCheckRequired});
					database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{contactlessMagstripeSignatureCheckRequired});
				} catch (ChipDnaMobileException e) {
					Timber.w(e, "Failed to save migrated to TMS property SignatureCheckRequired");
				}
			}

			// A new CardDataCapability is used so that the refund bits set above do not leak into
			// this value.
			capability = new CardDataCapability();
			String emvEnabled = "emvEnabled";
			String magstripeEnabled = "magstripeEnabled";
			String contactlessEmvEnabled = "contactlessEmvEnabled";
			String contactlessMagstripeEnabled = "contactlessMagstripeEnabled";
			String cardDataInputCapability = "cardDataInputCapability";

			// Here the contact defaults are true and the contactless ones false, and only
			// emvEnabled has to exist. With emvEnabled stored as 1, magstripeEnabled absent and
			// contactlessEmvEnabled stored as 1, the flags become 1 | 2 | 4 = 7 in
			// cardDataInputCapability.
			value = readStringProperty(database, TableNames.propertiesTable, emvEnabled, null);
			if (value != null) {
				boolean emv = readBooleanProperty(database, TableNames.propertiesTable, emvEnabled, true);
				boolean swipe = readBooleanProperty(database, TableNames.propertiesTable, magstripeEnabled, true);
				boolean emvContactless = readBooleanProperty(database, TableNames.propertiesTable, contactlessEmvEnabled, false);
				boolean swipeContactless = readBooleanProperty(database, TableNames.propertiesTable, contactlessMagstripeEnabled, false);

				if (emv) {
					capability.flags |= 1;
				}
				if (swipe) {
					capability.flags |= 2;
				}
				if (emvContactless) {
					capability.flags |= 4;
				}
				if (swipeContactless) {
					capability.flags |= 8;
				}

				try {
					writeIntProperty(database, TableNames.propertiesTable, cardDataInputCapability, capability.flags);

					database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{emvEnabled});
					database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{magstripeEnabled});
					database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{contactlessEmvEnabled});
					database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{contactlessMagstripeEnabled});
				} catch (ChipDnaMobileException e) {
					Timber.w(e, "Failed to save migrated to TMS property CardDataInputCapability");
				}
			}
		}

		// Adds auth_type to offline_records and sets it to EMPTY on every existing row.
		if (oldVersion <= 9) {
			String addAuthTypeColumnQuery = "ALTER TABLE " + TableNames.offlineRecordsTable + " ADD " + OfflineRecordColumns.authTypeColumn + " TEXT AFTER " + OfflineRecordColumns.typeColumn;
			database.execSQL(addAuthTypeColumnQuery);
			String query2 = "UPDATE " + TableNames.offlineRecordsTable + " SET " + OfflineRecordColumns.authTypeColumn + "=?";
			database.execSQL(query2, new Object[]{OfflineTransactionRecord.AuthType.EMPTY.name()});

			ContentValues values = new ContentValues();
			values.put(OfflineRecordColumns.authTypeColumn, OfflineTransactionRecord.AuthType.EMPTY.name());

			database.update(TableNames.offlineRecordsTable, values, null, null);
		}

		// rkiKeyAvailable is removed from properties. The two TMS names are written into
		// tms_properties, which this same upgrade recreated empty, so both are present with value
		// true afterwards.
		if (oldVersion <= 10) {
			// Remove legacy property
			String rkiKeyAvailable = "rkiKeyAvailable";
			database.delete(TableNames.propertiesTable, nameColumn + "=?", new String[]{rkiKeyAvailable});

			String tmsRequireFullConfigUpdate = "requireFullConfigUpdate";
			String tmsConfigUpdateRequired = "configUpdateRequired";
			database.execSQL(
					"REPLACE INTO " + TableNames.tmsPropertiesTable + " (name,value) VALUES (?,?);",
					new Object[]{tmsRequireFullConfigUpdate, true}
			);
			database.execSQL(
					"REPLACE INTO " + TableNames.tmsPropertiesTable + " (name,value) VALUES (?,?);",
					new Object[]{tmsConfigUpdateRequired, true}
			);
		}

		// readIntProperty returns 300 for a missing or non-numeric value without writing anything.
		// Only a stored -1 is replaced with 300.
		if (oldVersion <= 11) {
			String pinPadConnectionTimeout = "pinPadConnectionTimeout";
			Integer defaultValue = 300;
			Integer value = readIntProperty(TableNames.propertiesTable, pinPadConnectionTimeout, defaultValue, database);
			if (value == -1) {
				try {
					writeIntProperty(database, TableNames.propertiesTable, pinPadConnectionTimeout, defaultValue);
				} catch (ChipDnaMobileException e) {
					Timber.w(e, "Failed to save migrated to TMS property PinPadConnectionTimeout");
				}
			}

		}

		// Adds scope, set to PUBLIC on every row, and linked_card_ease_ref, then rewrites
		// single-letter codes as enum names. State a and b become Pending and Failed; auth_type a,
		// b, c and d become EMPTY, OFFLINE, VOICE_REFERRAL and DEFERRED_AUTH. The ContentValues is
		// reused, so each put replaces the previous value for the same column before the next
		// update.
		if (oldVersion <= 12) {
			//Handle upgrades for tables in older SDK
			database.execSQL("ALTER TABLE " + TableNames.offlineRecordsTable + " ADD " + OfflineRecordColumns.scopeColumn + " TEXT AFTER " + OfflineRecordColumns.liveModeColumn);
			ContentValues values = new ContentValues();
			values.put(OfflineRecordColumns.scopeColumn, OfflineTransactionRecord.Scope.PUBLIC.name());
			database.update(TableNames.offlineRecordsTable, values, null, null);
			values.clear();
			database.execSQL("ALTER TABLE " + TableNames.offlineRecordsTable + " ADD " + OfflineRecordColumns.linkedCardEaseRefColumn + " TEXT AFTER " + OfflineRecordColumns.scopeColumn);
			values.put(OfflineRecordColumns.stateColumn, OfflineRequest.CEMOfflineRequestState.Pending.toString());
			database.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.stateColumn), new String[]{"a"});
			values.put(OfflineRecordColumns.stateColumn, OfflineRequest.CEMOfflineRequestState.Failed.toString());
			database.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.stateColumn), new String[]{"b"});
			values.clear();
			values.put(OfflineRecordColumns.authTypeColumn, OfflineTransactionRecord.AuthType.EMPTY.name());
			database.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.authTypeColumn), new String[]{"a"});
			values.put(OfflineRecordColumns.authTypeColumn, OfflineTransactionRecord.AuthType.OFFLINE.name());
			database.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.authTypeColumn), new String[]{"b"});
			values.put(OfflineRecordColumns.authTypeColumn, OfflineTransactionRecord.AuthType.VOICE_REFERRAL.name());
			database.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.authTypeColumn), new String[]{"c"});
			values.put(OfflineRecordColumns.authTypeColumn, OfflineTransactionRecord.AuthType.DEFERRED_AUTH.name());
			database.update(TableNames.offlineRecordsTable, values, String.format("%s=?", OfflineRecordColumns.authTypeColumn), new String[]{"d"});
			values.clear();
		}

		if (oldVersion <= 13) {
			createDeviceEventRecordsTable(database);
		}

		// For versions 13 and 14, rows with a NULL scope become PUBLIC; for version 12 and below,
		// the block above already set scope on every existing row. Confirmed records are then
		// removed for every version up to 14.
		if (oldVersion <= 14) {
			if (oldVersion > 12) {
				//Update records that have a null scope
				ContentValues contentValues = new ContentValues();
				contentValues.put(OfflineRecordColumns.scopeColumn, OfflineTransactionRecord.Scope.PUBLIC.name());
				database.update(TableNames.offlineRecordsTable, contentValues, String.format("%s IS NULL", OfflineRecordColumns.scopeColumn), new String[]{});
			}

			removeConfirmedRecords(database);

			// Runs before translateErrorCodes in the next block, because it parses the stored
			// codes as integers and translation replaces them with enum names.
			if (oldVersion == 14) {
				// Return recoverable failed records to the pending state
				resetRecoverableRecords(database);
			}
		}

		// Move the offline records and device events into the transaction register and offline queue tables
		if (oldVersion <= 15) {
			// Order matters here. Codes are translated while they are still in offline_records,
			// and the register and queue tables must exist before migrateTransactions inserts into
			// them.
			translateErrorCodes(database);
			createTransactionRegisterTable(database);
			createOfflineQueueTable(database);
			migrateTransactions(database);
			migrateLiveCredentials(database);
		}
	}

	/**
	 * Copies the live or test set of terminal id, transaction key, username and password into
	 * unprefixed property names, choosing the set by the liveMode property, which counts as true
	 * when absent. Absent source values become empty strings. The four writes share one
	 * transaction; a failed write prints the stack trace, ends the transaction without marking it
	 * successful, and does not propagate.
	 */
	private void migrateLiveCredentials(SQLiteDatabase database) {
		boolean mode = readBooleanProperty(database, PropertyStore.TableNames.propertiesTable, "liveMode", true);
		String cardEaseTerminalId;
		String transactionKey;
		String webMISUsername;
		String webMISPassword;

		if (mode) {
			cardEaseTerminalId = readStringProperty(database, PropertyStore.TableNames.propertiesTable, "liveCardEaseTerminalId", "");
			transactionKey = readStringProperty(database, PropertyStore.TableNames.propertiesTable, "liveTransactionKey", "");
			webMISUsername = readStringProperty(database, PropertyStore.TableNames.propertiesTable, "liveWebMISUsername", "");
			webMISPassword = readStringProperty(database, PropertyStore.TableNames.propertiesTable, "liveWebMISPassword", "");
		} else {
			cardEaseTerminalId = readStringProperty(database, PropertyStore.TableNames.propertiesTable, "testCardEaseTerminalId", "");
			transactionKey = readStringProperty(database, PropertyStore.TableNames.propertiesTable, "testTransactionKey", "");
			webMISUsername = readStringProperty(database, PropertyStore.TableNames.propertiesTable, "testWebMISUsername", "");
			webMISPassword = readStringProperty(database, PropertyStore.TableNames.propertiesTable, "testWebMISPassword", "");
		}

		try {
			database.beginTransaction();
			writeStringProperty(database, PropertyStore.TableNames.propertiesTable, "cardEaseTerminalId", cardEaseTerminalId);
			writeStringProperty(database, PropertyStore.TableNames.propertiesTable, "transactionKey", transactionKey);
			writeStringProperty(database, PropertyStore.TableNames.propertiesTable, "webMISUsername", webMISUsername);
			writeStringProperty(database, PropertyStore.TableNames.propertiesTable, "webMISPassword", webMISPassword);
			database.setTransactionSuccessful();
		} catch (ChipDnaMobileException e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Set failed public records back to pending where the only recorded error code is 5107
	 * and the last retry was within 30 days of the first attempt.
	 *
	 * @param database
	 */
	private void resetRecoverableRecords(SQLiteDatabase database) {
		String orderBy = null;
		String[] columns = new String[]{
				OfflineRecordColumns.guidColumn,
				OfflineRecordColumns.lastRetryDateAndTimeColumn,
				OfflineRecordColumns.dateAndTimeColumn,
				OfflineRecordColumns.errorCodesColumn
		};
		String whereClause = String.format("%s=? AND %s=?", OfflineRecordColumns.stateColumn, OfflineRecordColumns.scopeColumn);
		String[] whereArgs = {OfflineRequest.CEMOfflineRequestState.Failed.toString(), OfflineTransactionRecord.Scope.PUBLIC.name()};

		// Only Failed records with PUBLIC scope are candidates. Matching guids are collected first
		// and updated after the cursor has been closed.
		Cursor cursor = database.query(TableNames.offlineRecordsTable, columns, whereClause, whereArgs, null, null, orderBy);
		ArrayList<Integer> targetIds = new ArrayList<>();

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String lastRetry = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateAndTimeColumn));

				// The age check applies only when a last retry is recorded. With none, or when
				// either date fails to parse (the ParseException is swallowed), the record goes
				// straight on to the error-code test.
				if (lastRetry != null && lastRetry.length() > 0) {
					try {
						DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));    // values stored in database will always be in UTC
						Date lastRetryDate = dateFormat.parse(lastRetry);
						Date first = dateFormat.parse(cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn)));
						// The limit is compared in seconds: 60*60*24*30 = 2,592,000. A last retry
						// 31 days after the first attempt differs by 2,678,400 seconds and is
						// skipped. The continue inside the do-while still evaluates moveToNext, so
						// the loop moves on to the next row.
						long epochThirtyDaysInSeconds = new Long(60 * 60 * 24 * 30);    //2592000

						if ((lastRetryDate.getTime() - first.getTime()) / 1000 > epochThirtyDaysInSeconds) {
							continue;
						}
					} catch (ParseException pe) {
					}
				}

				// Codes are comma-separated integers, and empty pieces are ignored. The texts
				// "5107," and "5107" both give the single code 5107, while "5107,5029" gives two
				// codes and the record stays failed. A non-numeric piece throws
				// NumberFormatException out of the upgrade.
				String stringErrorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
				String[] strCodes = (stringErrorCodes != null) ? stringErrorCodes.split(",") : new String[0];
				List<Integer> errorCodes = new ArrayList<Integer>();

				for (String code : strCodes) {
					if (code.length() > 0) {
						errorCodes.add(Integer.parseInt(code));
					}
				}

				//A record failed only with 5107 is set back to pending and retried on the next retry event
				if (errorCodes.size() == 1 && errorCodes.get(0) == 5107) {
					int guid = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
					targetIds.add(guid);
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		// Each selected row returns to Pending with its error codes set to NULL, using one update
		// per guid.
		if (targetIds.size() > 0) {
			for (Integer id : targetIds) {
				String idStr = id.toString();
				ContentValues values = new ContentValues();
				values.put(OfflineRecordColumns.stateColumn, OfflineRequest.CEMOfflineRequestState.Pending.name());
				values.putNull(OfflineRecordColumns.errorCodesColumn);
				String where = String.format("%s=?", OfflineRecordColumns.guidColumn);
				String[] args = {idStr};
				database.update(TableNames.offlineRecordsTable, values, where, args);
			}
		}
	}

	// Migration logic - Remove all records known to be confirmed.
	// These are the records with type equal to 'SaleConf' or 'RefundConf'
	// and with error code 5029.
	private void removeConfirmedRecords(SQLiteDatabase database) {
		String orderBy = null;
		String[] columns = new String[]{
				OfflineRecordColumns.guidColumn,
				OfflineRecordColumns.errorCodesColumn
		};
		String whereClause = String.format("%s=? OR %s=?", OfflineRecordColumns.typeColumn, OfflineRecordColumns.typeColumn);
		String[] whereArgs = {"SaleConf", "RefundConf"};

		// Only SaleConf and RefundConf records are scanned. A record is picked when its
		// comma-joined code text contains 5029, and rows with NULL codes are never picked.
		// Deletion happens after the cursor closes, and a failed delete is logged without stopping
		// the remaining ones.
		Cursor cursor = database.query(TableNames.offlineRecordsTable, columns, whereClause, whereArgs, null, null, orderBy);
		ArrayList<Integer> targetIds = new ArrayList<>();

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));

				if (errorCodes != null) {
					if (errorCodes.contains("5029")) {
						int guid = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
						targetIds.add(guid);
					}
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		if (targetIds.size() > 0) {
			for (Integer id : targetIds) {
				try {
					deleteOfflineRecord(id, database);
				} catch (ChipDnaMobileException e) {
					Timber.w(e, "Failed to remove already confirmed record");
				}
			}
		}
	}

	/**
	 * Delete the {@link OfflineTransactionRecord} from the store based on GUID
	 *
	 * @param recordGuid GUID of the {@link OfflineTransactionRecord} to delete
	 * @param database   the database to delete from
	 * @throws ChipDnaMobileException if the delete failed
	 */
	void deleteOfflineRecord(int recordGuid, SQLiteDatabase database) throws ChipDnaMobileException {
		// delete returns the number of rows removed, and only -1 is treated as failure, so a guid
		// with no row passes without error.
		if (database.delete(TableNames.offlineRecordsTable, OfflineRecordColumns.guidColumn + "=?", new String[]{recordGuid + ""}) == -1) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}
	}

	/**
	 * Offline records go first and device events second, inside one try. A ChipDnaMobileException
	 * while reading or migrating offline records therefore skips the device events too; it is
	 * logged and the upgrade continues. Only ChipDnaMobileException is caught here.
	 */
	private void migrateTransactions(SQLiteDatabase database) {
		try {
			List<OfflineTransactionRecord> offlineRecords = readOfflineRecords(database);

			if (offlineRecords != null && offlineRecords.size() > 0) {
				migrateOfflineRecords(database, offlineRecords);
			}

			List<OfflineRequestBase> deviceEventRecords = readDeviceEventRecords(database);

			if (deviceEventRecords != null && deviceEventRecords.size() > 0) {
				migrateDeviceEvents(database, deviceEventRecords);
			}
		} catch (ChipDnaMobileException e) {
			Timber.w(e, "Failed data migration To TransactionRegister/TransactionQeueu");
		}
	}

	/**
	 * Copies every record in one transaction. Records other than RecoveryVoid first get a
	 * transaction_register row, and then every record gets an offline_queue row. Any failed insert
	 * throws before setTransactionSuccessful, so endTransaction rolls back every row written by
	 * this call.
	 */
	private void migrateOfflineRecords(SQLiteDatabase database, List<OfflineTransactionRecord> offlineRecords) throws ChipDnaMobileException {
		try {
			database.beginTransaction();

			for (OfflineTransactionRecord record : offlineRecords) {
				String userRef = null;
				long registerId = 0;

				if (record.getInternalRequestType() != CCInternalOfflineRequestType.RecoveryVoid) {
					ContentValues values = new ContentValues();
					// The generated reference is the record's reference, an underscore,
					// "ChipDnaMobileMigration_" and the current time in milliseconds; without a
					// non-blank reference the prefix is dropped. The same value goes into the
					// queue row's user_reference, which is the column the pending-total and
					// per-type queries join register and queue rows on.
					userRef = String.format("%sChipDnaMobileMigration_%d",
							(record.getReference() != null && record.getReference().trim().length() > 0) ? record.getReference() + "_" : "",
							new Date().getTime());

					values.put(TransactionRegisterColumns.userReferenceColumn, userRef);
					// Column values come from the record getters as written here. The environment
					// is LIVE or STAGING depending on isLiveMode.
					values.put(TransactionRegisterColumns.amountColumn, record.getTransactionId());
					values.put(TransactionRegisterColumns.gratuityColumn, record.getReferenceNumber());
					values.put(TransactionRegisterColumns.environmentColumn, (record.isLiveMode() ? "LIVE" : "STAGING"));
					values.put(TransactionRegisterColumns.dateTimeColumn, record.getTimestamp());
					// Sale, SaleConf and SaleVoid register as Sale, and the three refund types as
					// Refund. Any other request type leaves transaction_type unset.
					switch (record.getInternalRequestType()) {
						case Sale:
						case SaleConf:
						case SaleVoid:
							values.put(TransactionRegisterColumns.transactionTypeColumn, String.valueOf(TransactionRegisterEntry.TransactionType.Sale));
							break;
						case Refund:
						case RefundConf:
						case RefundVoid:
							values.put(TransactionRegisterColumns.transactionTypeColumn, String.valueOf(TransactionRegisterEntry.TransactionType.Refund));
							break;
					}
					// The old state maps Pending to Confirmed, Failed to Authorised, and anything
					// else to Unknown. Every migrated register row is recorded as Approved and not
					// closed.
					if (record.getState() == OfflineRequest.CEMOfflineRequestState.Pending) {
						values.put(TransactionRegisterColumns.stateColumn, String.valueOf(TransactionRegisterEntry.TransactionState.Confirmed));
					} else if (record.getState() == OfflineRequest.CEMOfflineRequestState.Failed) {
						values.put(TransactionRegisterColumns.stateColumn, String.valueOf(TransactionRegisterEntry.TransactionState.Authorised));
					} else {
						values.put(TransactionRegisterColumns.stateColumn, String.valueOf(TransactionRegisterEntry.TransactionState.Unknown));
					}

					values.put(TransactionRegisterColumns.resultColumn, String.valueOf(TransactionResultEnum.Approved));
					values.put(TransactionRegisterColumns.closedColumn, false);

					registerId = database.insert(TableNames.transactionRegisterTable, null, values);

					if (registerId == -1) {
						throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
					}
				}

				// A queue row is written for every record, RecoveryVoid ones included.
				// user_reference is set only when a register row was created above.
				ContentValues values = new ContentValues();
				values.put(OfflineQueueColumns.dateTimeColumn, record.getTimestamp());
				values.put(OfflineQueueColumns.lastRetryColumn, record.getLastRetryDateAndTime());
				values.put(OfflineQueueColumns.serverUrlColumn, record.getMessage());
				values.put(OfflineQueueColumns.serverTimeoutColumn, record.getPriority());
				values.put(OfflineQueueColumns.requestXmlColumn, record.getMerchantRef());
				values.put(OfflineQueueColumns.stateColumn, String.valueOf(record.getState()));
				values.put(OfflineQueueColumns.errorsColumn, record.getErrorCodesText());
				if (userRef != null) values.put(OfflineQueueColumns.userReferenceColumn, userRef);

				// The queue type is chosen in this order: a non-PUBLIC scope gives RecoveryVoid.
				// For PUBLIC, the DEFERRED_AUTH and VOICE_REFERRAL auth types win over the request
				// type; then SaleConf or RefundConf give Conf, SaleVoid or RefundVoid give Void,
				// Refund gives Refund, and anything else gives Offline. A PUBLIC SaleConf with
				// VOICE_REFERRAL, for example, becomes VoiceReferral.
				if (record.getScope() == OfflineTransactionRecord.Scope.PUBLIC) {
					if (record.getAuthType() == OfflineTransactionRecord.AuthType.DEFERRED_AUTH) {
						values.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.DeferredAuth));
					} else if (record.getAuthType() == OfflineTransactionRecord.AuthType.VOICE_REFERRAL) {
						values.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.VoiceReferral));
					} else if (record.getInternalRequestType() == CCInternalOfflineRequestType.SaleConf || record.getInternalRequestType() == CCInternalOfflineRequestType.RefundConf) {
						values.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.Conf));
					} else if (record.getInternalRequestType() == CCInternalOfflineRequestType.SaleVoid || record.getInternalRequestType() == CCInternalOfflineRequestType.RefundVoid) {
						values.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.Void));
					} else if (record.getInternalRequestType() == CCInternalOfflineRequestType.Refund) {
						values.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.Refund));
					} else {
						values.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.Offline));
					}
				} else {
					values.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid));
				}

				// register_id links the queue row to the register row inserted above. RecoveryVoid
				// records have no register row, so their register_id stays NULL.
				if (record.getInternalRequestType() != CCInternalOfflineRequestType.RecoveryVoid) {
					values.put(OfflineQueueColumns.registerIdColumn, registerId);
				}

				if (database.insert(TableNames.offlineQueueTable, null, values) == -1) {
					throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
				}
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Each device event becomes a DeviceEvent queue row, all in one transaction. The last retry
	 * value goes into last_retry through getReference, where readDeviceEventRecords stored it. The
	 * insert result is not inspected, so a row that fails to insert does not stop the others.
	 */
	private void migrateDeviceEvents(SQLiteDatabase database, List<OfflineRequestBase> deviceEventRecords) {
		try {
			database.beginTransaction();

			for (OfflineRequestBase record : deviceEventRecords) {
				ContentValues values = new ContentValues();
				values.put(OfflineQueueColumns.dateTimeColumn, record.getTimestamp());
				values.put(OfflineQueueColumns.lastRetryColumn, record.getReference());
				values.put(OfflineQueueColumns.serverUrlColumn, record.getMessage());
				values.put(OfflineQueueColumns.serverTimeoutColumn, record.getPriority());
				values.put(OfflineQueueColumns.requestXmlColumn, record.getMerchantRef());
				values.put(OfflineQueueColumns.stateColumn, String.valueOf(record.getState()));
				values.put(OfflineQueueColumns.errorsColumn, record.getErrorCodesText());
				values.put(OfflineQueueColumns.typeColumn, String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent));
				database.insert(TableNames.offlineQueueTable, null, values);
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Plain CREATE TABLE, so the statement throws if the table already exists; onCreate and the
	 * upgrade block for version 15 and below are its callers. register_id is INTEGER and holds a
	 * transaction_register id.
	 */
	private void createOfflineQueueTable(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TABLE " + TableNames.offlineQueueTable + " (" +
						OfflineQueueColumns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
						OfflineQueueColumns.dateTimeColumn + " TEXT," +
						OfflineQueueColumns.lastRetryColumn + " TEXT," +
						OfflineQueueColumns.serverUrlColumn + " TEXT," +
						OfflineQueueColumns.serverTimeoutColumn + " TEXT," +
						OfflineQueueColumns.requestXmlColumn + " TEXT," +
						OfflineQueueColumns.stateColumn + " TEXT," +
						OfflineQueueColumns.errorsColumn + " TEXT," +
						OfflineQueueColumns.typeColumn + " TEXT," +
						OfflineQueueColumns.registerIdColumn + " INTEGER," +
						OfflineQueueColumns.userReferenceColumn + " TEXT" +
						");"
		);
	}

	/**
	 * Subject to the same single-use rule as the queue table. Every column except id is TEXT, so
	 * amounts and the closed flag are stored as text and parsed by the readers, for example by
	 * Long.parseLong in the total queries.
	 */
	private void createTransactionRegisterTable(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TABLE " + TableNames.transactionRegisterTable + " (" +
						TransactionRegisterColumns.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
						TransactionRegisterColumns.userReferenceColumn + " TEXT," +
						TransactionRegisterColumns.amountColumn + " TEXT," +
						TransactionRegisterColumns.gratuityColumn + " TEXT," +
						TransactionRegisterColumns.environmentColumn + " TEXT," +
						TransactionRegisterColumns.currencyColumn + " TEXT," +
						TransactionRegisterColumns.stateColumn + " TEXT," +
						TransactionRegisterColumns.transactionTypeColumn + " TEXT," +
						TransactionRegisterColumns.transactionDetailsColumn + " TEXT," +
						TransactionRegisterColumns.completionDataColumn + " TEXT," +
						TransactionRegisterColumns.resultColumn + " TEXT," +
						TransactionRegisterColumns.closedColumn + " TEXT," +
						TransactionRegisterColumns.terminalIdColumn + " TEXT," +
						TransactionRegisterColumns.transactionKeyColumn + " TEXT," +
						TransactionRegisterColumns.linkedRefundsColumn + " TEXT," +
						TransactionRegisterColumns.dateTimeColumn + " TEXT," +
						TransactionRegisterColumns.completionStateColumn + " TEXT," +
						TransactionRegisterColumns.completionStateDateTimeColumn + " TEXT" +
						");"
		);
	}

	/**
	 * Rewrites every offline record's numeric codes as the names returned by
	 * TransactionErrorCode.fromCode, each followed by a comma, so two codes produce two names and
	 * a trailing comma. Rows with NULL codes or only empty pieces are left untouched. New values
	 * are gathered per guid and written after the cursor closes. A non-numeric piece throws
	 * NumberFormatException.
	 */
	private void translateErrorCodes(SQLiteDatabase db) {
		//Get offline records
		String orderBy = null;
		String[] columns = new String[]{
				OfflineRecordColumns.guidColumn,
				OfflineRecordColumns.errorCodesColumn
		};

		Cursor cursor = db.query(TableNames.offlineRecordsTable, columns, null, null, null, null, orderBy);
		HashMap<Integer, ContentValues> targets = new HashMap<>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String errorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));

				if (errorCodes != null) {
					StringBuilder translationBuilder = new StringBuilder();

					for (String code : errorCodes.split(",")) {
						if (code.length() > 0) {
							int error = Integer.parseInt(code);
							TransactionErrorCode errorCode = TransactionErrorCode.fromCode(error);
							translationBuilder.append(errorCode);
							translationBuilder.append(",");
						}
					}

					if (translationBuilder.length() > 0) {
						ContentValues values = new ContentValues();
						values.put(OfflineRecordColumns.errorCodesColumn, translationBuilder.toString());
						int guid = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
						targets.put(guid, values);
					}
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		//update new errors code format
		if (targets.size() > 0) {
			for (Integer guid : targets.keySet()) {
				db.update(
						TableNames.offlineRecordsTable,
						targets.get(guid),
						OfflineRecordColumns.guidColumn + "=?",
						new String[]{guid + ""}
				);
			}
		}
	}

	/**
	 * Uses eight of the offline record column names. Called from onCreate and from the upgrade
	 * block for version 13 and below.
	 */
	private void createDeviceEventRecordsTable(SQLiteDatabase db) {
		db.execSQL(
				"CREATE TABLE " + TableNames.deviceEventRecordsTable + " (" +
						OfflineRecordColumns.guidColumn + " INTEGER PRIMARY KEY AUTOINCREMENT," +
						OfflineRecordColumns.dateAndTimeColumn + " TEXT," +
						OfflineRecordColumns.lastRetryDateAndTimeColumn + " TEXT," +
						OfflineRecordColumns.serverUrlColumn + " TEXT," +
						OfflineRecordColumns.serverTimeoutColumn + " TEXT," +
						OfflineRecordColumns.requestXmlColumn + " TEXT," +
						OfflineRecordColumns.errorCodesColumn + " TEXT," +
						OfflineRecordColumns.stateColumn + " TEXT" +
						");"
		);
	}

	/* PropertyStore methods */

	boolean changePassword(String password) {
		if (password == null) {
			throw new IllegalArgumentException("Password cannot be null");
		}
		if (password.length() == 0) {
			throw new IllegalArgumentException("Password cannot be empty");
		}

		database.rawExecSQL(String.format("PRAGMA rekey = %s", DatabaseUtils.sqlEscapeString(password)));
		return true;
	}

	static boolean isDatabaseAbsent(Context context) {
		// Checks only the current file location, not the legacy database names.
		return !getDatabaseFile(context).exists();
	}

	/**
	 * Stored as a single comma-joined string under a fixed name. Addresses must not contain
	 * commas, because getReceiptCopyToEmailAddresses splits on them.
	 */
	void setReceiptCopyToEmailAddresses(String collection, Vector<String> value) throws ChipDnaMobileException {
		setStringProperty(collection, "receiptCopyToEmailAddresses", joinStrings(value, ','));
	}

	/**
	 * Pairs are joined as key,value|key,value; parsePairs shows which characters each part may
	 * contain.
	 */
	void setPairList(String collection, String name, Vector<ChipDnaMobileProperties.KeyValueEntry> value) throws ChipDnaMobileException {
		setStringProperty(collection, name, joinPairs(value));
	}

	/**
	 * Stored as numeric code, char code, exponent and symbol joined by commas. A null currency
	 * stores NULL.
	 */
	void setCurrency(String collection, String name, Currency currency) throws ChipDnaMobileException {
		setStringProperty(collection, name, serializeCurrency(currency));
	}

	void setApplicationData(String collection, Vector<ChipDnaMobileProperties.AidTacEntry> value) throws ChipDnaMobileException {
		setStringProperty(collection, "applicationData", joinApplicationData(value));
	}

	/**
	 * Joined with '|', so elements must not contain '|'. A null vector stores NULL.
	 */
	void setStringList(String collection, String name, Vector<String> value) throws ChipDnaMobileException {
		setStringProperty(collection, name, joinStrings(value, '|'));
	}

	void setStringProperty(String collection, String name, String value) throws ChipDnaMobileException {
		writeStringProperty(database, collection, name, value);
	}

	/**
	 * The table name is concatenated into the statement, so collection must be one of the
	 * name/value tables; name and value are bound. REPLACE INTO removes any row with the same name
	 * and inserts the new one, so only the last write is kept. The handle is a parameter so that
	 * onUpgrade can write before the constructor has assigned the field.
	 */
	void writeStringProperty(SQLiteDatabase database, String collection, String name, String value) throws ChipDnaMobileException {
		try {
			database.execSQL("REPLACE INTO " + collection + " (name,value) VALUES (?,?);", new Object[]{name, value});
		} catch (SQLException e) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}
	}

	/**
	 * Binds the Java boolean itself. On the read side, readBooleanProperty treats only the stored
	 * text 1 as true.
	 */
	void setBooleanProperty(String collection, String name, boolean value) throws ChipDnaMobileException {
		try {
			database.execSQL("REPLACE INTO " + collection + " (name,value) VALUES (?,?);", new Object[]{name, value});
		} catch (SQLException e) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}
	}

	void setIntProperty(String collection, String name, int value) throws ChipDnaMobileException {
		writeIntProperty(database, collection, name, value);
	}

	/**
	 * Takes the handle as a parameter for the same reason as writeStringProperty: the upgrade
	 * steps call it with the database being upgraded.
	 */
	void writeIntProperty(SQLiteDatabase database, String collection, String name, int value) throws ChipDnaMobileException {
		try {
			database.execSQL("REPLACE INTO " + collection + " (name,value) VALUES (?,?);", new Object[]{name, value});
		} catch (SQLException e) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}
	}

	/**
	 * Follows the same REPLACE pattern. getLongProperty parses the text back with Long.parseLong.
	 */
	void setLongProperty(String collection, String name, long value) throws ChipDnaMobileException {
		try {
			database.execSQL("REPLACE INTO " + collection + " (name,value) VALUES (?,?);", new Object[]{name, value});
		} catch (SQLException e) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}
	}

	/**
	 * Writes or replaces the file row keyed by identifier. Category and pinpad type are stored
	 * through toString, and the lookups compare against the same text forms. A null category or
	 * pinpad type throws NullPointerException before the write.
	 */
	void storeFile(String identifier, ChipDnaMobileProperties.FileCategory category, byte[] data, String version, String filename, ChipDnaMobileProperties.PINPadType pinpadType) throws ChipDnaMobileException {
		ContentValues values = new ContentValues();
		values.put(identifierColumn, identifier);
		values.put(versionColumn, version);
		values.put(dataColumn, data);
		values.put(filenameColumn, filename);
		values.put(fileCategoryColumn, category.toString());
		values.put(pinpadTypeColumn, pinpadType.toString());

		try {
			database.replaceOrThrow(TableNames.filesTable, null, values);
		} catch (SQLException e) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}
	}

	/**
	 * The defaults are joined into the stored text form and used as the fallback string, and the
	 * result is then split again. With null defaults and no stored row the result is null; an
	 * empty stored string gives an empty vector.
	 */
	Vector<String> getReceiptCopyToEmailAddresses(String collection, Vector<String> defaults) {
		return splitStrings(getStringProperty(collection, "receiptCopyToEmailAddresses", joinStrings(defaults, ',')), ',');
	}

	/**
	 * The default goes through serializeCurrency and back through parseCurrency. A null default
	 * with no row gives null, and otherwise the caller receives a new Currency built from the
	 * text.
	 */
	Currency getCurrency(String collection, String name, Currency defaultValue) {
		return parseCurrency(getStringProperty(collection, name, serializeCurrency(defaultValue)));
	}

	Vector<ChipDnaMobileProperties.KeyValueEntry> getPairList(String collection, String name, Vector<ChipDnaMobileProperties.KeyValueEntry> defaults) {
		return parsePairs(getStringProperty(collection, name, joinPairs(defaults)));
	}

	Vector<ChipDnaMobileProperties.AidTacEntry> getApplicationData(String collection, Vector<ChipDnaMobileProperties.AidTacEntry> defaults) {
		return parseApplicationData(getStringProperty(collection, "applicationData", joinApplicationData(defaults)));
	}

	boolean getBooleanProperty(String collection, String name, boolean defaultValue) {
		return readBooleanProperty(database, collection, name, defaultValue);
	}

	/**
	 * Only the exact text 1 gives true. 0, any other text, or a row holding NULL gives false. A
	 * missing row gives the default, passed through its 1/0 form.
	 */
	boolean readBooleanProperty(SQLiteDatabase database, String collection, String name, boolean defaultValue) {
		String value = readStringProperty(database, collection, name, defaultValue ? "1" : "0");

		if ("1".equals(value)) {
			return true;
		} else {
			return false;
		}
	}

	String getStringProperty(String collection, String name, String defaultValue) {
		return readStringProperty(database, collection, name, defaultValue);
	}

	/**
	 * A missing row returns defaultValue. An existing row whose value is NULL returns null,
	 * because the cursor value replaces the default without any check. The handle is a parameter
	 * so that onUpgrade can read before the constructor has assigned the field.
	 */
	String readStringProperty(SQLiteDatabase database, String collection, String name, String defaultValue) {
		Cursor cursor = database.rawQuery(
				"SELECT value FROM " + collection + " WHERE name=?",
				new String[]{name}
		);
		if (cursor != null && cursor.moveToFirst()) {
			defaultValue = cursor.getString(0);
		}
		if (cursor != null) {
			cursor.close();
		}

		return defaultValue;
	}

	/**
	 * Parse failures fall back to the default: 42 gives 42, while 4.5 or abc gives the default. A
	 * stored NULL makes parseInt(null) throw NumberFormatException, which also gives the default.
	 * Unlike the other read helpers, the handle comes last in the argument list.
	 */
	int readIntProperty(String collection, String name, int defaultValue, SQLiteDatabase database) {
		String value = readStringProperty(database, collection, name, Integer.toString(defaultValue));
		int result = defaultValue;

		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Return default on parse error
		}

		return result;
	}

	int getIntProperty(String collection, String name, int defaultValue) {
		return readIntProperty(collection, name, defaultValue, database);
	}

	/**
	 * Follows the same fallback rules as readIntProperty, using Long.parseLong, and always reads
	 * through the store's own handle.
	 */
	long getLongProperty(String collection, String name, long defaultValue) {
		String value = getStringProperty(collection, name, String.valueOf(defaultValue));
		long result = defaultValue;

		try {
			result = Long.parseLong(value);
		} catch (NumberFormatException e) {
			// Return default on parse error
		}

		return result;
	}

	/**
	 * Reverses setStringList: stored a|b|c gives three elements, and a trailing separator adds no
	 * empty element.
	 */
	Vector<String> getStringList(String collection, String name, Vector<String> defaults) {
		return splitStrings(getStringProperty(collection, name, joinStrings(defaults, '|')), '|');
	}

	/**
	 * Java-serializes the object and binds the bytes, which suits transaction_details with its
	 * BLOB value column. If serialization fails, serialize returns null and the row stores NULL,
	 * which readObjectProperty then reports as null.
	 */
	void setObjectProperty(String tableName, String name, Serializable object) throws ChipDnaMobileException {
		try {
			database.execSQL("REPLACE INTO " + tableName + " (name,value) VALUES (?,?);",
					new Object[]{name, serialize(object)});
		} catch (SQLException e) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}
	}

	Object getObjectProperty(String collection, String name) {
		return readObjectProperty(collection, name, database);
	}

	/**
	 * Returns null for a missing row, for a NULL value, and for bytes that fail to deserialize,
	 * because deserialize swallows every exception. Callers cannot tell these cases apart.
	 */
	Object readObjectProperty(String collection, String name, SQLiteDatabase database) {
		Cursor cursor = database.rawQuery("SELECT value FROM " + collection + " WHERE name=?", new String[]{name});
		byte[] blob = null;

		if (cursor != null && cursor.moveToFirst()) {
			blob = cursor.getBlob(0);
		}

		if (cursor != null) {
			cursor.close();
		}

		if (blob != null) {
			return deserialize(blob);
		}

		return null;
	}

	/**
	 * Exactly one row must match identifier, category and pinpad type, and zero matches throw
	 * FailedToWrite. Because identifier is the primary key, more than one match cannot occur.
	 */
	void deleteFile(String identifier, ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType type) throws ChipDnaMobileException {
		String whereClause = String.format("%s=? AND %s=? AND %s=?",
				identifierColumn,
				fileCategoryColumn,
				pinpadTypeColumn
		);

		String[] whereArgs = new String[]{identifier, category.toString(), type.toString()};
		int rows = database.delete(TableNames.filesTable, whereClause, whereArgs);

		if (rows != 1) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}
	}

	/**
	 * In the format string, pinpad type is index three and category index four, matching the order
	 * of the bound arguments: identifier, type, category.
	 */
	boolean fileExists(String identifier, ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType type) {
		long rowCount = DatabaseUtils.longForQuery(
				database,
				String.format("SELECT COUNT(%2$s) FROM %1$s WHERE %2$s=? AND %3$s=? AND %4$s=?",
						TableNames.filesTable,
						identifierColumn,
						pinpadTypeColumn,
						fileCategoryColumn
				),
				new String[]{identifier, type.toString(), category.toString()}
		);
		return (rowCount > 0);
	}

	/**
	 * Maps each identifier to its version for one category and pinpad type. An empty map means
	 * nothing of that kind is stored.
	 */
	HashMap<String, String> getFileIdentifiers(ChipDnaMobileProperties.FileCategory fileCategory, ChipDnaMobileProperties.PINPadType type) {
		String whereClause = String.format("%s=? AND %s=?",
				fileCategoryColumn,
				pinpadTypeColumn
		);
		String[] whereArgs = new String[]{fileCategory.toString(), type.toString()};
		String[] columns = new String[]{identifierColumn, versionColumn};
		Cursor cursor = database.query(TableNames.filesTable, columns, whereClause, whereArgs, null, null, null, null);

		HashMap<String, String> hashMap = new HashMap<String, String>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String identifier = cursor.getString(cursor.getColumnIndex(identifierColumn));
				String version = cursor.getString(cursor.getColumnIndex(versionColumn));
				hashMap.put(identifier, version);
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}

		return hashMap;
	}

	/**
	 * Keyed by filename, so two rows that share a filename collapse into one entry holding the
	 * version of the later row in cursor order.
	 */
	HashMap<String, String> getFileNames(ChipDnaMobileProperties.FileCategory fileCategory, ChipDnaMobileProperties.PINPadType type) {
		String whereClause = String.format("%s=? AND %s=?",
				fileCategoryColumn,
				pinpadTypeColumn
		);
		String[] whereArgs = new String[]{fileCategory.toString(), type.toString()};
		String[] columns = new String[]{filenameColumn, versionColumn};

		Cursor cursor = database.query(TableNames.filesTable, columns, whereClause, whereArgs, null, null, null, null);
		HashMap<String, String> hashMap = new HashMap<>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String filename = cursor.getString(cursor.getColumnIndex(filenameColumn));
				String version = cursor.getString(cursor.getColumnIndex(versionColumn));
				hashMap.put(filename, version);
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}

		return hashMap;
	}

	/**
	 * When a version is given, the row must match it as well; with null, any version matches.
	 * DatabaseUtils.stringForQuery returns the first column of the first row and throws
	 * SQLiteDoneException when no row matches.
	 */
	String getFileName(String fileIdentifier, ChipDnaMobileProperties.FileCategory category, ChipDnaMobileProperties.PINPadType type, String version) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(String.format(
				"SELECT %1$s FROM %2$s WHERE %3$s=? AND  %4$s=? AND %5$s=?",
				filenameColumn,
				TableNames.filesTable,
				identifierColumn,
				pinpadTypeColumn,
				fileCategoryColumn
		));

		String[] params;
		if (version != null) {
			queryBuilder.append(String.format(" AND %s=?", versionColumn));
			params = new String[]{fileIdentifier, type.toString(), category.toString(), version};
		} else {
			params = new String[]{fileIdentifier, type.toString(), category.toString()};
		}

		return DatabaseUtils.stringForQuery(database, queryBuilder.toString(), params);
	}

	/**
	 * Reads the data blob in slices of at most 1,000,000 bytes using substr, so no single cursor
	 * row holds the whole file. The same WHERE text and params serve the length query and every
	 * slice query. A missing row makes longForQuery throw SQLiteDoneException, which is logged and
	 * gives null. A zero-length blob also gives null, because nothing is appended.
	 */
	byte[] readFileData(String identifier, ChipDnaMobileProperties.FileCategory category, String fileVersion, ChipDnaMobileProperties.PINPadType type) {
		StringBuilder queryBuilder = new StringBuilder();

		queryBuilder.append(String.format(
				" %s=? AND %s=? AND %s=?",
				identifierColumn,
				pinpadTypeColumn,
				fileCategoryColumn
		));

		String[] params;
		if (fileVersion != null) {
			queryBuilder.append(String.format(
					" AND %s=? ",
					versionColumn
			));
			params = new String[]{identifier, type.toString(), category.toString(), fileVersion};
		} else {
			params = new String[]{identifier, type.toString(), category.toString()};
		}

		StringBuilder sizeQueryBuilder = new StringBuilder();
		sizeQueryBuilder.append(String.format(
				"SELECT length(%1$s) FROM %2$s WHERE %3$s",
				dataColumn,
				TableNames.filesTable,
				queryBuilder.toString()
		));

		try {
			ByteBuilder byteBuilder = new ByteBuilder();
			final long chunkSize = 1000000l;
			long size = DatabaseUtils.longForQuery(database, sizeQueryBuilder.toString(), params);
			long chunks = (size > chunkSize) ? chunkSize : size;
			Cursor cursor;

			// Read the blob in slices of chunkSize bytes; chunksRead is the 1-based start offset, chunks the end offset
			for (long chunksRead = 1l; chunksRead <= chunks; ) {
				cursor = database.query(
						TableNames.filesTable,
						new String[]{"substr(" + dataColumn + "," + chunksRead + "," + chunkSize + ") as " + dataColumn},
						queryBuilder.toString(),
						params,
						null,
						null,
						null,
						null
				);

				// A missing slice row adds nothing, but the offsets still advance. Each cursor is
				// closed in finally before the next query runs.
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							byte[] tempBytes = cursor.getBlob(cursor.getColumnIndex(dataColumn));
							byteBuilder.append(tempBytes, 0, tempBytes.length);
						}
					} finally {
						cursor.close();
					}
				}

				// Trace for a 2,500,000-byte blob: chunks starts at 1,000,000. Slices begin at
				// offsets 1, 1,000,001 and 2,000,001, while chunks moves to 2,000,000 and then to
				// 2,500,000. After the third slice chunksRead is 2,500,001, which is past chunks,
				// so the loop ends with every byte read.
				chunksRead = chunks + 1;
				if ((size - chunks) > chunkSize) {
					chunks += chunkSize;
				} else {
					chunks = size;
				}
			}

			if (byteBuilder.length() > 0) {
				return byteBuilder.toByteArray();
			}
		} catch (SQLiteDoneException e) {
			Timber.w(e,"File not found: %s", identifier);
		}
		return null;
	}

	/**
	 * Uses standard Java serialization, so the whole object graph must be Serializable. An
	 * IOException, including NotSerializableException, is logged and null is returned. Closing the
	 * stream in finally flushes it before toByteArray reads the buffer.
	 */
	private static byte[] serialize(Serializable object) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ObjectOutputStream objectStream = null;

		try {
			objectStream = new ObjectOutputStream(byteStream);
			objectStream.writeObject(object);
		} catch (IOException e) {
			Timber.w(e,"Serialize object error");
			return null;
		} finally {
			if (objectStream != null) {
				try {
					objectStream.close();
				} catch (IOException e) {
				}
			}
		}

		return byteStream.toByteArray();
	}

	/**
	 * Any exception, such as ClassNotFoundException or a corrupt stream, is swallowed and gives
	 * null.
	 */
	private static Object deserialize(byte[] bytes) {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		ObjectInputStream objectStream = null;
		Object object = null;

		try {
			objectStream = new ObjectInputStream(byteStream);
			object = objectStream.readObject();
		} catch (Exception e) {
		} finally {
			if (objectStream != null) {
				try {
					objectStream.close();
				} catch (IOException e) {
				}
			}
		}

		return object;
	}

	/**
	 * For example, numeric 826, char code GBP, exponent 2 and symbol £ become 826,GBP,2,£. The
	 * symbol comes last so that parseCurrency can take everything after the third comma, which
	 * lets the symbol contain commas.
	 */
	private static String serializeCurrency(Currency currency) {
		if (currency != null) {
			return new StringBuffer()
					.append(currency.getNumericCode()).append(',')
					.append(currency.getCharCode()).append(',')
					.append(currency.getExponent()).append(',')
					.append(currency.getSymbol()).toString();
		} else {
			return null;
		}
	}

	/**
	 * Null input gives null output, and an empty vector gives an empty string. Null elements are
	 * appended as the text null.
	 */
	private static String joinStrings(Vector<String> strings, char separator) {
		if (strings == null) {
			return null;
		}

		boolean isFirst = true;
		StringBuffer value = new StringBuffer();

		for (String string : strings) {
			if (isFirst) {
				isFirst = false;
			} else {
				value.append(separator);
			}

			value.append(string);
		}

		return value.toString();
	}

	/**
	 * Splits on every separator and drops only a final empty piece: a,,b gives a, an empty string
	 * and b; a,b, gives a and b; an empty string gives an empty vector. A vector holding a single
	 * empty string therefore comes back from joinStrings and this method as an empty vector.
	 */
	private static Vector<String> splitStrings(String input, char separator) {
		if (input == null) {
			return null;
		}

		Vector<String> value = new Vector<String>();
		int position = 0;
		int next = input.indexOf(separator);

		while (next != -1) {
			value.addElement(input.substring(position, next));
			position = next + 1;
			next = input.indexOf(separator, position);
		}

		if (position < input.length()) {
			value.addElement(input.substring(position));
		}

		return value;
	}

	/**
	 * Writes each pair as key,value and separates pairs with |, so two entries give k1,v1|k2,v2.
	 * Null keys or values become the text null.
	 */
	private static String joinPairs(Vector<ChipDnaMobileProperties.KeyValueEntry> pairs) {
		if (pairs == null) {
			return null;
		}

		boolean isFirst = true;
		StringBuilder value = new StringBuilder();

		for (ChipDnaMobileProperties.KeyValueEntry pair : pairs) {
			if (isFirst) {
				isFirst = false;
			} else {
				value.append('|');
			}

			value.append(pair.key);
			value.append(',');
			value.append(pair.value);
		}

		return value.toString();
	}

	/**
	 * Splits on the first three commas into numeric code, char code and exponent, and takes the
	 * rest as the symbol; the Currency constructor takes the symbol second. Fewer than three
	 * commas make substring throw StringIndexOutOfBoundsException, and a non-numeric exponent
	 * throws NumberFormatException. Null or empty input gives null.
	 */
	private static Currency parseCurrency(String string) {
		if (string == null || string.length() <= 0) {
			return null;
		}

		int next = string.indexOf(',');
		String numericCode = string.substring(0, next);
		int position = next + 1;

		next = string.indexOf(',', position);
		String charCode = string.substring(position, next);
		position = next + 1;

		next = string.indexOf(',', position);
		String exponentText = string.substring(position, next);
		position = next + 1;

		String symbol = string.substring(position);
		int exponent = Integer.parseInt(exponentText);

		return new Currency(numericCode, symbol, charCode, exponent);
	}

	/**
	 * Writes each entry as five comma-separated fields (aid, application version, default TAC,
	 * denial TAC, online TAC) and joins entries with |.
	 */
	private static String joinApplicationData(Vector<ChipDnaMobileProperties.AidTacEntry> value) {
		if (value == null) {
			return null;
		}

		boolean isFirst = true;
		StringBuffer string = new StringBuffer();

		for (ChipDnaMobileProperties.AidTacEntry entry : value) {
			if (isFirst) {
				isFirst = false;
			} else {
				string.append('|');
			}

			string.append(entry.aid);
			string.append(',');
			string.append(entry.applicationVersion);
			string.append(',');
			string.append(entry.tacDefault);
			string.append(',');
			string.append(entry.tacDenial);
			string.append(',');
			string.append(entry.tacOnline);
		}

		return string.toString();
	}

	/**
	 * Splits each |-separated piece at its first comma, so values may contain commas but keys may
	 * not. A piece without a comma throws StringIndexOutOfBoundsException. An empty string gives
	 * an empty vector, and a trailing | adds nothing.
	 */
	private static Vector<ChipDnaMobileProperties.KeyValueEntry> parsePairs(String string) {
		if (string == null) {
			return null;
		}

		Vector<ChipDnaMobileProperties.KeyValueEntry> value = new Vector<ChipDnaMobileProperties.KeyValueEntry>();
		int position = 0;
		int next = string.indexOf('|');

		while (next != -1) {
			String pair = string.substring(position, next);
			int separator = pair.indexOf(',');
			String name = pair.substring(0, separator);
			String text = pair.substring(separator + 1);

			value.addElement(new ChipDnaMobileProperties.KeyValueEntry(name, text));

			position = next + 1;
			next = string.indexOf('|', position);
		}

		if (position < string.length()) {
			String pair = string.substring(position);
			int separator = pair.indexOf(',');
			String name = pair.substring(0, separator);
			String text = pair.substring(separator + 1);

			value.addElement(new ChipDnaMobileProperties.KeyValueEntry(name, text));
		}

		return value;
	}

	/**
	 * Uses the same | splitting as parsePairs and hands each piece to parseApplicationDatum.
	 */
	private static Vector<ChipDnaMobileProperties.AidTacEntry> parseApplicationData(String string) {
		if (string == null) {
			return null;
		}

		Vector<ChipDnaMobileProperties.AidTacEntry> value = new Vector<ChipDnaMobileProperties.AidTacEntry>();
		int position = 0;
		int next = string.indexOf('|');

		while (next != -1) {
			String data = string.substring(position, next);

			value.addElement(parseApplicationDatum(data));

			position = next + 1;
			next = string.indexOf('|', position);
		}

		if (position < string.length()) {
			String data = string.substring(position);

			value.addElement(parseApplicationDatum(data));
		}

		return value;
	}

	/**
	 * Takes four fields, each up to the next comma, and the rest as the online TAC. A piece with
	 * fewer than four commas throws StringIndexOutOfBoundsException.
	 */
	private static ChipDnaMobileProperties.AidTacEntry parseApplicationDatum(String data) {
		int position = 0;
		int next = data.indexOf(',', position);
		String aid = data.substring(position, next);

		position = next + 1;
		next = data.indexOf(',', position);
		String version = data.substring(position, next);

		position = next + 1;
		next = data.indexOf(',', position);
		String defaultTac = data.substring(position, next);

		position = next + 1;
		next = data.indexOf(',', position);
		String denialTac = data.substring(position, next);

		position = next + 1;
		String onlineTac = data.substring(position);

		return new ChipDnaMobileProperties.AidTacEntry(aid, version, defaultTac, denialTac, onlineTac);
	}

	/**
	 * These wrappers let callers group several store calls into one transaction on the shared
	 * handle. Each begin must be paired with endTransaction, and setTransactionSuccessful must
	 * come before it for the work to commit.
	 */
	void beginTransaction() {
		database.beginTransaction();
	}

	void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	void endTransaction() {
		database.endTransaction();
	}

	/**
	 * Removes the legacyCardEaseDbName file and the current database file but leaves the legacy
	 * properties and TMS update files, which deleteAllDatabases removes as well.
	 */
	static void deleteCardEaseDatabases(Context context) {
		context.deleteDatabase(legacyCardEaseDbName);
		getDatabaseFile(context).delete();
	}

	static void deleteAllDatabases(Context context) {
		context.deleteDatabase(legacyPropertiesDbName);
		context.deleteDatabase(legacyCardEaseDbName);
		context.deleteDatabase(tmsUpdateDbName);
		getDatabaseFile(context).delete();
	}

	/**
	 * The date must parse through DateUtils2.parseUtc, otherwise FailedToWrite is thrown. Rows are
	 * selected by a text comparison of date_time with the argument, so both must share a format
	 * that sorts in time order. When the count is zero nothing is deleted or vacuumed. VACUUM runs
	 * after endTransaction, because SQLite does not run VACUUM inside a transaction. The counted
	 * number of rows is returned.
	 */
	long deleteRegisterEntriesBefore(String date) throws ChipDnaMobileException {
		try {
			DateUtils2.parseUtc(date);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}

		String countStatement = String.format("SELECT count(%1$s.%2$s) FROM %1$s WHERE %1$s.%3$s < ? ;",
				TableNames.transactionRegisterTable,
				TransactionRegisterColumns.idColumn,
				TransactionRegisterColumns.dateTimeColumn);
		String whereClause = String.format(" %s.%s < ? ", TableNames.transactionRegisterTable, TransactionRegisterColumns.dateTimeColumn);

		long results = DatabaseUtils.longForQuery(database, countStatement, new String[]{date});

		if (results > 0) {
			try {
				database.beginTransaction();
				database.delete(TableNames.transactionRegisterTable, whereClause, new String[]{date});
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

			database.execSQL("VACUUM");
		}
		return results;
	}

	/**
	 * Shares the date check, the count-then-delete order and the VACUUM step with
	 * deleteRegisterEntriesBefore. The count and the delete use identical conditions with
	 * arguments in the same order: Authorised, PartiallyConfirmed, then the date. Queue rows point
	 * at register rows through register_id.
	 */
	long deleteCompletedRegisterEntriesBefore(String date) throws ChipDnaMobileException {
		try {
			DateUtils2.parseUtc(date);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}

		//Keep entries that are still queued, authorised or partially confirmed
		String countStatement = String.format("SELECT count(%1$s.%3$s) FROM %1$s WHERE NOT EXISTS ( " +
										" SELECT * FROM  %2$s  WHERE %1$s.%3$s = %2$s.%4$s ) " +
								" AND %1$s.%5$s != ? " +
								" AND %1$s.%5$s != ? " +
								" AND %1$s.%6$s < ? ;",
				TableNames.transactionRegisterTable,
				TableNames.offlineQueueTable,
				TransactionRegisterColumns.idColumn,
				OfflineQueueColumns.registerIdColumn,
				TransactionRegisterColumns.stateColumn,
				TransactionRegisterColumns.dateTimeColumn);
		String whereClause = String.format("NOT EXISTS ( " +
										" SELECT * FROM  %2$s  WHERE %1$s.%3$s = %2$s.%4$s ) " +
								" AND %1$s.%5$s != ? " +
								" AND %1$s.%5$s != ? " +
								" AND %1$s.%6$s < ? ;",
				TableNames.transactionRegisterTable,
				TableNames.offlineQueueTable,
				TransactionRegisterColumns.idColumn,
				OfflineQueueColumns.registerIdColumn,
				TransactionRegisterColumns.stateColumn,
				TransactionRegisterColumns.dateTimeColumn);

		long results = DatabaseUtils.longForQuery(database,
				countStatement,
				new String[]{TransactionRegisterEntry.TransactionState.Authorised.name(),
						TransactionRegisterEntry.TransactionState.PartiallyConfirmed.name(),
						date});

		if (results > 0) {
			try {
				database.beginTransaction();
				database.delete(TableNames.transactionRegisterTable,
						whereClause,
						new String[]{TransactionRegisterEntry.TransactionState.Authorised.name(),
								TransactionRegisterEntry.TransactionState.PartiallyConfirmed.name(),
								date});
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

			database.execSQL("VACUUM");
		}

		return results;
	}

	/**
	 * Inserts the entry into the offline queue and sets its id.
	 * @param queueEntry
	 * @return the entry
	 * @throws ChipDnaMobileException if the insert failed
	 */
	OfflineQueueEntry insertOfflineQueueEntry(OfflineQueueEntry queueEntry) throws ChipDnaMobileException {
		// Column pairing, which the queue readers mirror: description goes to user_reference, date
		// and time to date_time, amount to last_retry, response code to server_url, retry count to
		// server_timeout, user reference to request_xml, last attempt time to register_id, and
		// tags to errors. Tags are written only when non-empty. The new row id is set on the same
		// entry, which is returned. Inside the register insert or update this transaction nests in
		// theirs.
		database.beginTransaction();

		try {
			ContentValues values = new ContentValues();
			values.put(OfflineQueueColumns.userReferenceColumn, queueEntry.getDescription());
			values.put(OfflineQueueColumns.dateTimeColumn, queueEntry.getDateAndTime());
			values.put(OfflineQueueColumns.lastRetryColumn, queueEntry.getAmount());
			values.put(OfflineQueueColumns.serverUrlColumn, queueEntry.getResponseCode());
			values.put(OfflineQueueColumns.serverTimeoutColumn, queueEntry.getRetryCount());
			values.put(OfflineQueueColumns.requestXmlColumn, queueEntry.getUserReference());
			values.put(OfflineQueueColumns.stateColumn, String.valueOf(queueEntry.getState()));
			values.put(OfflineQueueColumns.typeColumn, String.valueOf(queueEntry.getRequestType()));
			values.put(OfflineQueueColumns.registerIdColumn, queueEntry.getLastAttemptTime());
			if (queueEntry.getTags() != null && queueEntry.getTags().size() > 0) {
				values.put(OfflineQueueColumns.errorsColumn, queueEntry.getTagsAsString());
			}

			long id = database.insert(TableNames.offlineQueueTable, null, values);

			if (id == -1) {
				throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
			}

			queueEntry.setId(id);

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return queueEntry;
	}

	/**
	 * Updates the offline queue row with the entry's id in a single database transaction.
	 * @param database
	 * @param queueEntry
	 * @return the entry
	 * @throws ChipDnaMobileException if the update failed
	 */
	OfflineQueueEntry updateOfflineQueueEntry(SQLiteDatabase database, OfflineQueueEntry queueEntry) throws ChipDnaMobileException {
		// The description is written only when non-null, so the stored one is kept otherwise;
		// amount, user reference and tags are set to NULL when absent. The row is found by id.
		// update returns the number of rows changed, so an id with no row changes nothing and does
		// not throw.
		database.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			if (queueEntry.getDescription() != null) {
				values.put(OfflineQueueColumns.userReferenceColumn, queueEntry.getDescription());
			}
			values.put(OfflineQueueColumns.dateTimeColumn, queueEntry.getDateAndTime());
			values.put(OfflineQueueColumns.serverUrlColumn, queueEntry.getResponseCode());
			values.put(OfflineQueueColumns.serverTimeoutColumn, queueEntry.getRetryCount());
			values.put(OfflineQueueColumns.stateColumn, String.valueOf(queueEntry.getState()));
			values.put(OfflineQueueColumns.typeColumn, String.valueOf(queueEntry.getRequestType()));
			values.put(OfflineQueueColumns.registerIdColumn, queueEntry.getLastAttemptTime());
			if (queueEntry.getAmount() != null) {
				values.put(OfflineQueueColumns.lastRetryColumn, queueEntry.getAmount());
			} else {
				values.putNull(OfflineQueueColumns.lastRetryColumn);
			}
			if (queueEntry.getUserReference() != null) {
				values.put(OfflineQueueColumns.requestXmlColumn, queueEntry.getUserReference());
			} else {
				values.putNull(OfflineQueueColumns.requestXmlColumn);
			}
			if (queueEntry.getTags() != null && queueEntry.getTags().size() > 0) {
				values.put(OfflineQueueColumns.errorsColumn, queueEntry.getTagsAsString());
			} else {
				values.putNull(OfflineQueueColumns.errorsColumn);
			}

			long count = database.update(TableNames.offlineQueueTable, values, "id=?", new String[]{queueEntry.getId() + ""});

			if (count == -1) {
				throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return queueEntry;
	}

	OfflineQueueEntry updateOfflineQueueEntry(OfflineQueueEntry queueEntry) throws ChipDnaMobileException {
		return updateOfflineQueueEntry(database, queueEntry);
	}

	/**
	 * Deletes by id. As with the other deletes, only -1 counts as failure.
	 */
	void deleteOfflineQueueEntry(OfflineQueueEntry queueEntry) throws ChipDnaMobileException {
		long id = database.delete(TableNames.offlineQueueTable, "id=?", new String[]{String.valueOf(queueEntry.getId())});

		if (id == -1) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
		}
	}

	OfflineQueueEntry getOfflineQueueEntryByRegisterId(long registerId) throws ChipDnaMobileException {
		String orderByString = null;
		String[] columns = new String[]{
				OfflineQueueColumns.idColumn,
				OfflineQueueColumns.dateTimeColumn,
				OfflineQueueColumns.lastRetryColumn,
				OfflineQueueColumns.serverUrlColumn,
				OfflineQueueColumns.serverTimeoutColumn,
				OfflineQueueColumns.requestXmlColumn,
				OfflineQueueColumns.stateColumn,
				OfflineQueueColumns.errorsColumn,
				OfflineQueueColumns.typeColumn,
				OfflineQueueColumns.registerIdColumn,
				OfflineQueueColumns.userReferenceColumn};
		// Finds the queue row linked to a register row, ignoring RecoveryVoid and DeviceEvent
		// rows. With several matches the first row returned is used, and the query sets no order.
		// With no match the result is null.
		String whereClause = String.format("%s=? AND %s!=? AND %s!=?", OfflineQueueColumns.registerIdColumn, OfflineQueueColumns.typeColumn, OfflineQueueColumns.typeColumn);
		String[] whereArgs = new String[]{String.valueOf(registerId), String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid), String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)};

		Cursor cursor = database.query(TableNames.offlineQueueTable, columns, whereClause, whereArgs, null, null, orderByString);

		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		}

		OfflineQueueEntry queueEntry = null;

		try {
			if (cursor.moveToFirst()) {
				queueEntry = new OfflineQueueEntry();
				queueEntry.setId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.idColumn)));
				queueEntry.setDateAndTime(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.dateTimeColumn)));
				queueEntry.setAmount(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.lastRetryColumn)));
				queueEntry.setResponseCode(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.serverUrlColumn)));
				// The reads mirror the column pairing in insertOfflineQueueEntry. Enum.valueOf
				// throws IllegalArgumentException for unknown text, and nothing here catches it.
				queueEntry.setRetryCount(cursor.getInt(cursor.getColumnIndex(OfflineQueueColumns.serverTimeoutColumn)));
				queueEntry.setUserReference(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.requestXmlColumn)));

				String state = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.stateColumn));
				if (state != null && state.length() > 0) {
					queueEntry.setState(Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, state));
				}

				queueEntry.addTags(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.errorsColumn)));

				String type = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn));
				if (type != null && type.length() > 0) {
					queueEntry.setRequestType(Enum.valueOf(OfflineRequest.OfflineRequestType.class, type));
				}

				// register_id is first read as text, so NULL or blank values leave the last
				// attempt time unset instead of reading as 0.
				String regId = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn));
				if (regId != null && regId.trim().length() > 0) {
					queueEntry.setLastAttemptTime(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn)));
				}

				queueEntry.setDescription(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.userReferenceColumn)));
			}
		} finally {
			cursor.close();
		}

		return queueEntry;
	}

	/**
	 * Retrieves all offline queue entries with the specified OfflineRequestState, ordered by date and time.
	 *
	 * @param state
	 * @return list of matching entries
	 * @throws ChipDnaMobileException if the read failed
	 */
	List<OfflineQueueEntry> getOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
		// Results are sorted by date_time as case-insensitive text, which is oldest first only
		// when the stored format sorts chronologically. A row that fails to map, for example
		// because of an unknown enum name, is printed and left out instead of failing the whole
		// call.
		String orderByString = String.format("%s Collate NOCASE", OfflineQueueColumns.dateTimeColumn);
		String[] columns = new String[]{
				OfflineQueueColumns.idColumn,
				OfflineQueueColumns.dateTimeColumn,
				OfflineQueueColumns.lastRetryColumn,
				OfflineQueueColumns.serverUrlColumn,
				OfflineQueueColumns.serverTimeoutColumn,
				OfflineQueueColumns.requestXmlColumn,
				OfflineQueueColumns.stateColumn,
				OfflineQueueColumns.errorsColumn,
				OfflineQueueColumns.typeColumn,
				OfflineQueueColumns.registerIdColumn,
				OfflineQueueColumns.userReferenceColumn
		};
		String whereClause = String.format("%s=?", OfflineQueueColumns.stateColumn);
		String[] whereArgs = new String[]{String.valueOf(state)};
		Cursor cursor = database.query(TableNames.offlineQueueTable, columns, whereClause, whereArgs, null, null, orderByString);

		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		}

		List<OfflineQueueEntry> entryList = null;

		try {
			entryList = new ArrayList<>();
			if (cursor.moveToFirst()) {
				do {
					try {
						OfflineQueueEntry entry = new OfflineQueueEntry();
						entry.setId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.idColumn)));
						entry.setDateAndTime(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.dateTimeColumn)));
						entry.setAmount(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.lastRetryColumn)));
						entry.setResponseCode(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.serverUrlColumn)));
						entry.setRetryCount(cursor.getInt(cursor.getColumnIndex(OfflineQueueColumns.serverTimeoutColumn)));
						entry.setUserReference(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.requestXmlColumn)));

						String reqState = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.stateColumn));
						if (reqState != null && reqState.length() > 0) {
							entry.setState(Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, reqState));
						}
						entry.addTags(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.errorsColumn)));
						String type = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn));
						if (type != null && type.length() > 0) {
							entry.setRequestType(Enum.valueOf(OfflineRequest.OfflineRequestType.class, type));
						}
						String regId = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn));
						if (regId != null && regId.trim().length() > 0) {
							entry.setLastAttemptTime(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn)));
						}

						entry.setDescription(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.userReferenceColumn)));
						entryList.add(entry);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return entryList;
	}

	/**
	 * Accesses the store to retrieve all offline queue entries of {@link OfflineRequest.OfflineRequestType} with specified {@link OfflineQueueEntry.OfflineRequestState}
	 * that match the specified user reference.
	 *
	 * @param type          {@link OfflineRequest.OfflineRequestType} of the entries to be retrieved
	 * @param userReference reference to be used for filtering the entries
	 * @return list of all matching {@link OfflineQueueEntry}s
	 */
	List<OfflineQueueEntry> getOfflineQueueEntriesByTypeAndReference(OfflineQueueEntry.OfflineRequestState state, OfflineRequest.OfflineRequestType type, String userReference) throws ChipDnaMobileException {
		// Differs from getOfflineQueueEntries by also filtering on type and user_reference, and by
		// converting state and type without a null or empty check. Such rows raise an exception,
		// and the per-row catch turns that into a skipped row.
		String orderByString = String.format("%s Collate NOCASE", OfflineQueueColumns.dateTimeColumn);
		String[] columns = new String[]{
				OfflineQueueColumns.idColumn,
				OfflineQueueColumns.dateTimeColumn,
				OfflineQueueColumns.lastRetryColumn,
				OfflineQueueColumns.serverUrlColumn,
				OfflineQueueColumns.serverTimeoutColumn,
				OfflineQueueColumns.requestXmlColumn,
				OfflineQueueColumns.stateColumn,
				OfflineQueueColumns.errorsColumn,
				OfflineQueueColumns.typeColumn,
				OfflineQueueColumns.registerIdColumn,
				OfflineQueueColumns.userReferenceColumn
		};
		String whereClause = String.format("%s=? AND %s=? AND %s=?", OfflineQueueColumns.stateColumn, OfflineQueueColumns.typeColumn, OfflineQueueColumns.userReferenceColumn);
		String[] whereArgs = new String[]{String.valueOf(state), String.valueOf(type), userReference};
		Cursor cursor = database.query(TableNames.offlineQueueTable, columns, whereClause, whereArgs, null, null, orderByString);

		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		}

		List<OfflineQueueEntry> entryList = null;

		try {
			entryList = new ArrayList<>();
			if (cursor.moveToFirst()) {
				do {
					try {
						OfflineQueueEntry entry = new OfflineQueueEntry();
						entry.setId(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.idColumn)));
						entry.setDateAndTime(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.dateTimeColumn)));
						entry.setAmount(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.lastRetryColumn)));
						entry.setResponseCode(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.serverUrlColumn)));
						entry.setRetryCount(cursor.getInt(cursor.getColumnIndex(OfflineQueueColumns.serverTimeoutColumn)));
						entry.setUserReference(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.requestXmlColumn)));
						entry.setState(Enum.valueOf(OfflineQueueEntry.OfflineRequestState.class, cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.stateColumn))));
						entry.addTags(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.errorsColumn)));
						entry.setRequestType(Enum.valueOf(OfflineRequest.OfflineRequestType.class, cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn))));
						String regId = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn));
						if (regId != null && regId.trim().length() > 0) { //column can be of most any type check before parse
							entry.setLastAttemptTime(cursor.getLong(cursor.getColumnIndex(OfflineQueueColumns.registerIdColumn)));
						}
						entry.setDescription(cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.userReferenceColumn)));
						entryList.add(entry);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				while (cursor.moveToNext());

			}
		} finally {
			cursor.close();
		}

		return entryList;
	}

	/**
	 * Writes the register row and then links its offline queue entry to it, all in one
	 * transaction. The new row id becomes the queue entry's last attempt time, which is stored in
	 * register_id. An existing queue row (id > 0) has only its state and register_id updated;
	 * otherwise insertOfflineQueueEntry adds one in a nested transaction. Any failure throws
	 * before setTransactionSuccessful, so both writes roll back.
	 */
	TransactionRegisterEntry insertTransactionRegisterEntry(TransactionRegisterEntry entry) throws ChipDnaMobileException {
		try {
			database.beginTransaction();
			ContentValues values = new ContentValues();
			// Column pairing that getTransactionRegisterEntry reads back: flagged goes to closed,
			// failure reason to terminal_id, status message to transaction_key, joined tokens to
			// linked_refunds, error code to date_time, and completion receipt to
			// completion_state_date_time. Details and completion details are Java-serialized and
			// Base64-encoded. Completion state and receipt are written only when a completion
			// state is set.
			values.put(TransactionRegisterColumns.userReferenceColumn, entry.getUserReference());
			values.put(TransactionRegisterColumns.amountColumn, entry.getAmount());
			values.put(TransactionRegisterColumns.gratuityColumn, entry.getGratuity());
			values.put(TransactionRegisterColumns.environmentColumn, entry.getEnvironment());
			values.put(TransactionRegisterColumns.currencyColumn, serializeCurrency(entry.getCurrency()));
			values.put(TransactionRegisterColumns.stateColumn, String.valueOf(entry.getState()));
			values.put(TransactionRegisterColumns.transactionTypeColumn, String.valueOf(entry.getType()));
			values.put(TransactionRegisterColumns.transactionDetailsColumn, Base64.encodeBytes(serialize(entry.getDetails())));
			values.put(TransactionRegisterColumns.completionDataColumn, Base64.encodeBytes(serialize(entry.getCompletionDetails())));
			values.put(TransactionRegisterColumns.resultColumn, String.valueOf(entry.getResult()));
			values.put(TransactionRegisterColumns.closedColumn, entry.isFlagged());
			values.put(TransactionRegisterColumns.terminalIdColumn, entry.getFailureReason());
			values.put(TransactionRegisterColumns.transactionKeyColumn, entry.getStatusMessage());
			values.put(TransactionRegisterColumns.linkedRefundsColumn, entry.joinTokens());
			values.put(TransactionRegisterColumns.dateTimeColumn, entry.getErrorCode());
			if (entry.getCompletionState() != null) {
				values.put(TransactionRegisterColumns.completionStateColumn, String.valueOf(entry.getCompletionState()));
				values.put(TransactionRegisterColumns.completionStateDateTimeColumn, entry.getCompletionReceipt());
			}
			long registered = database.insert(TableNames.transactionRegisterTable, null, values);
			if (registered == -1) {
				throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
			}

			OfflineQueueEntry queueEntry = entry.getOfflineQueueEntry();
			if (queueEntry != null) {
				queueEntry.setLastAttemptTime(registered);

				if (queueEntry.getId() > 0) {
					//update queue entry with register reference and possible new state
					ContentValues contentValues = new ContentValues();
					contentValues.put(OfflineQueueColumns.stateColumn, queueEntry.getState().toString());
					contentValues.put(OfflineQueueColumns.registerIdColumn, queueEntry.getLastAttemptTime());

					long queued = database.update(TableNames.offlineQueueTable, contentValues, OfflineQueueColumns.idColumn + "=?", new String[]{queueEntry.getId() + ""});
					if (queued == -1) {
						throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
					}
				} else {
					queueEntry = insertOfflineQueueEntry(queueEntry);
					entry.setOfflineQueueEntry(queueEntry);
				}
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return entry;
	}

	/**
	 * Updates the {@link TransactionRegisterEntry} in the store together with its offline queue entry
	 *
	 * @param registerEntry {@link TransactionRegisterEntry} to be updated
	 * @return the updated entry
	 * @throws ChipDnaMobileException if the update failed
	 */
	TransactionRegisterEntry updateTransactionRegisterEntry(TransactionRegisterEntry registerEntry) throws ChipDnaMobileException {
		// Updates the row whose id equals getRegisteredAt. Unlike the insert, user reference and
		// error code are kept when null, while completion data and linked refunds are set to NULL
		// when absent. The queue entry is then pointed at this id and updated or inserted through
		// methods that open their own nested transactions, so its fields follow the rules of
		// updateOfflineQueueEntry or insertOfflineQueueEntry.
		database.beginTransaction();

		try {
			ContentValues values = new ContentValues();

			if (registerEntry.getUserReference() != null) {
				values.put(TransactionRegisterColumns.userReferenceColumn, registerEntry.getUserReference());
			}
			values.put(TransactionRegisterColumns.amountColumn, registerEntry.getAmount());
			values.put(TransactionRegisterColumns.gratuityColumn, registerEntry.getGratuity());
			values.put(TransactionRegisterColumns.environmentColumn, registerEntry.getEnvironment());
			values.put(TransactionRegisterColumns.currencyColumn, serializeCurrency(registerEntry.getCurrency()));
			values.put(TransactionRegisterColumns.stateColumn, String.valueOf(registerEntry.getState()));
			values.put(TransactionRegisterColumns.transactionTypeColumn, String.valueOf(registerEntry.getType()));
			values.put(TransactionRegisterColumns.transactionDetailsColumn, Base64.encodeBytes(serialize(registerEntry.getDetails())));
			if (registerEntry.getErrorCode() != null) {
				values.put(TransactionRegisterColumns.dateTimeColumn, registerEntry.getErrorCode());
			}

			if (registerEntry.getCompletionDetails() != null) {
				values.put(TransactionRegisterColumns.completionDataColumn, Base64.encodeBytes(serialize(registerEntry.getCompletionDetails())));
			} else {
				values.putNull(TransactionRegisterColumns.completionDataColumn);
			}

			values.put(TransactionRegisterColumns.resultColumn, String.valueOf(registerEntry.getResult()));
			values.put(TransactionRegisterColumns.closedColumn, registerEntry.isFlagged());
			values.put(TransactionRegisterColumns.terminalIdColumn, registerEntry.getFailureReason());
			values.put(TransactionRegisterColumns.transactionKeyColumn, registerEntry.getStatusMessage());
			if (registerEntry.joinTokens() != null) {
				values.put(TransactionRegisterColumns.linkedRefundsColumn, registerEntry.joinTokens());
			} else {
				values.putNull(TransactionRegisterColumns.linkedRefundsColumn);
			}
			if (registerEntry.getCompletionState() != null) {
				values.put(TransactionRegisterColumns.completionStateColumn, String.valueOf(registerEntry.getCompletionState()));
				values.put(TransactionRegisterColumns.completionStateDateTimeColumn, registerEntry.getCompletionReceipt());
			}

			long update = database.update(TableNames.transactionRegisterTable, values, TransactionRegisterColumns.idColumn + "=?", new String[]{registerEntry.getRegisteredAt() + ""});
			if (update == -1) {
				throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToWrite);
			}

			OfflineQueueEntry qEntry = registerEntry.getOfflineQueueEntry();
			if (qEntry != null) {
				qEntry.setLastAttemptTime(registerEntry.getRegisteredAt());

				if (qEntry.getId() > 0) {
					qEntry = updateOfflineQueueEntry(qEntry);
				} else {
					qEntry = insertOfflineQueueEntry(qEntry);
				}

				registerEntry.setOfflineQueueEntry(qEntry);
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return registerEntry;
	}

	/**
	 * Accesses the store to retrieve the newest entry with the specified user reference.
	 *
	 * @param userReference reference to be used for filtering requested {@link TransactionRegisterEntry}
	 * @return {@link TransactionRegisterEntry} with the specified user reference, null if none
	 */
	TransactionRegisterEntry getTransactionRegisterEntry(String userReference) throws ChipDnaMobileException {
		// Orders rows with the given user reference by date_time descending as case-insensitive
		// text, and uses only the first row. Enum, currency, serialized and flag fields are
		// converted only when non-empty. A Base64 decode error throws FailedToRead, while bytes
		// that fail to deserialize give null details. closed counts as flagged only for the text
		// 1.
		String orderByString = String.format("%s Collate NOCASE DESC", TransactionRegisterColumns.dateTimeColumn);
		String[] columns = new String[]{
				TransactionRegisterColumns.idColumn,
				TransactionRegisterColumns.userReferenceColumn,
				TransactionRegisterColumns.amountColumn,
				TransactionRegisterColumns.gratuityColumn,
				TransactionRegisterColumns.environmentColumn,
				TransactionRegisterColumns.currencyColumn,
				TransactionRegisterColumns.stateColumn,
				TransactionRegisterColumns.transactionTypeColumn,
				TransactionRegisterColumns.transactionDetailsColumn,
				TransactionRegisterColumns.completionDataColumn,
				TransactionRegisterColumns.resultColumn,
				TransactionRegisterColumns.closedColumn,
				TransactionRegisterColumns.terminalIdColumn,
				TransactionRegisterColumns.transactionKeyColumn,
				TransactionRegisterColumns.linkedRefundsColumn,
				TransactionRegisterColumns.dateTimeColumn,
				TransactionRegisterColumns.completionStateColumn,
				TransactionRegisterColumns.completionStateDateTimeColumn
		};
		String whereClause = String.format("%s=?", TransactionRegisterColumns.userReferenceColumn);
		String[] whereArgs = new String[]{userReference};

		Cursor cursor = database.query(TableNames.transactionRegisterTable, columns, whereClause, whereArgs, null, null, orderByString);

		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		}

		TransactionRegisterEntry registerEntry = null;

		try {
			if (cursor.moveToFirst()) {
				registerEntry = new TransactionRegisterEntry();
				registerEntry.setRegisteredAt(cursor.getLong(cursor.getColumnIndex(TransactionRegisterColumns.idColumn)));
				registerEntry.setUserReference(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.userReferenceColumn)));
				registerEntry.setAmount(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.amountColumn)));
				registerEntry.setGratuity(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.gratuityColumn)));
				registerEntry.setEnvironment(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.environmentColumn)));
				registerEntry.setFailureReason(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.terminalIdColumn)));
				registerEntry.setStatusMessage(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionKeyColumn)));
				registerEntry.parseTokens(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.linkedRefundsColumn)));
				registerEntry.setErrorCode(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.dateTimeColumn)));

				String currency = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.currencyColumn));
				if (currency != null && currency.length() > 0) {
					registerEntry.setCurrency(parseCurrency(currency));
				}

				String state = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.stateColumn));
				if (state != null && state.length() > 0) {
					registerEntry.setState(Enum.valueOf(TransactionRegisterEntry.TransactionState.class, state));
				}

				String type = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionTypeColumn));
				if (type != null && type.length() > 0) {
					registerEntry.setType(Enum.valueOf(TransactionRegisterEntry.TransactionType.class, type));
				}

				String details = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionDetailsColumn));
				if (details != null && details.length() > 0) {
					Object deserialized = null;

					try {
						deserialized = deserialize(Base64.decode(details));
					} catch (IOException e) {
						e.printStackTrace();
						throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
					}

					registerEntry.setDetails((TransactionDetails) deserialized);
				}

				String completionData = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.completionDataColumn));
				if (completionData != null && completionData.length() > 0) {
					Object deserialized = null;

					try {
						deserialized = deserialize(Base64.decode(completionData));
					} catch (IOException e) {
						e.printStackTrace();
						throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
					}

					registerEntry.setCompletionDetails((CompletionDetails) deserialized);
				}

				String result = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.resultColumn));
				if (result != null && result.length() > 0) {
					registerEntry.setResult(Enum.valueOf(TransactionRegisterEntry.TransactionResult.class, result));
				}

				String closed = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.closedColumn));
				if (closed != null && closed.length() > 0) {
					registerEntry.setFlagged(closed.equals("1"));
				}

				String completionState = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.completionStateColumn));
				if (completionState != null && completionState.length() > 0) {
					registerEntry.setCompletionState(Enum.valueOf(TransactionRegisterEntry.CompletionState.class, completionState));
					registerEntry.setCompletionReceipt(cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.completionStateDateTimeColumn)));
				}

				// The linked queue entry is looked up by this row's id while the register cursor
				// is still open. It is null when no eligible queue row exists.
				registerEntry.setOfflineQueueEntry(getOfflineQueueEntryByRegisterId(registerEntry.getRegisteredAt()));
			}
		} finally {
			cursor.close();
		}

		return registerEntry;
	}

	/**
	 * Retrieves the total value of pending transaction requests.
	 *
	 * @return summed amount and gratuity
	 */
	long getPendingTotal() throws ChipDnaMobileException {
		return getPendingAmountTotal(OfflineQueueEntry.OfflineRequestState.Pending);
	}

	/**
	 * Sums amount and gratuity of the non-declined {@link TransactionRegisterEntry}s whose offline queue entries
	 * have the specified state, excluding recovery voids and device events.
	 *
	 * @return summed total
	 */
	long getPendingAmountTotal(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
		// Joins register and queue rows on user_reference rather than register_id. It keeps queue
		// rows in the requested state, except RecoveryVoid and DeviceEvent rows, drops Declined
		// register results, and adds amount plus gratuity for each joined row. Rows of 1000 + 150
		// and 250 + 0, for example, give 1400. A NULL or non-numeric amount makes Long.parseLong
		// throw NumberFormatException.
		String statement = String.format("SELECT reg_tab.%1$s, reg_tab.%2$s FROM %3$s AS reg_tab INNER JOIN %4$s oq_tab ON reg_tab.%5$s=oq_tab.%6$s WHERE oq_tab.%7$s=? AND oq_tab.%8$s!=? AND oq_tab.%8$s!=? AND reg_tab.%9$s!=?;",
				TransactionRegisterColumns.amountColumn,
				TransactionRegisterColumns.gratuityColumn,
				TableNames.transactionRegisterTable,
				TableNames.offlineQueueTable,
				TransactionRegisterColumns.userReferenceColumn,
				OfflineQueueColumns.userReferenceColumn,
				OfflineQueueColumns.stateColumn,
				OfflineQueueColumns.typeColumn,
				TransactionRegisterColumns.resultColumn);

		Cursor cursor = database.rawQuery(statement, new String[]{state.name(), OfflineRequest.OfflineRequestType.RecoveryVoid.name(), OfflineRequest.OfflineRequestType.DeviceEvent.name(), TransactionResultEnum.Declined.name()});

		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		}

		long total = 0;

		try {
			if (cursor.moveToFirst()) {
				do {
					String amountStr = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.amountColumn));
					String gratuityStr = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.gratuityColumn));

					long amount = Long.parseLong(amountStr);
					long gratuity = Long.parseLong(gratuityStr);
					total += amount + gratuity;
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		return total;
	}

	/**
	 * Counts the pending offline queue entries.
	 *
	 * @return number of pending entries
	 * @throws ChipDnaMobileException if the read failed
	 */
	long getPendingCount() throws ChipDnaMobileException {
		return countOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState.Pending);
	}

	long countOfflineQueueEntries(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
		// Counts queue rows in the given state, leaving out RecoveryVoid and DeviceEvent rows,
		// which matches the filters used by the total queries.
		String countStatement = "SELECT count(*) FROM " + TableNames.offlineQueueTable + " WHERE " + OfflineQueueColumns.stateColumn + "=? AND " + OfflineQueueColumns.typeColumn + "!=? AND " + OfflineQueueColumns.typeColumn + "!=?;";
		long results = DatabaseUtils.longForQuery(database, countStatement, new String[]{String.valueOf(state), String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid), String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)});
		if (results == -1) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		} else {
			return results;
		}
	}

	String getOldestPendingDateTime() throws ChipDnaMobileException {
		// Returns date_time from the first pending row, excluding RecoveryVoid and DeviceEvent, in
		// ascending text order, or null when there is none. That value is the oldest only if the
		// stored date format sorts chronologically.
		String statement = "SELECT " + OfflineQueueColumns.dateTimeColumn +
				" FROM " + TableNames.offlineQueueTable +
				" WHERE " + OfflineQueueColumns.stateColumn + "=?" +
				" AND " + OfflineQueueColumns.typeColumn + "!=?" +
				" AND " + OfflineQueueColumns.typeColumn + "!=?" +
				" ORDER BY " + OfflineQueueColumns.dateTimeColumn + " Collate NOCASE";

		Cursor cursor = database.rawQuery(statement, new String[]{String.valueOf(OfflineQueueEntry.OfflineRequestState.Pending), String.valueOf(OfflineRequest.OfflineRequestType.RecoveryVoid), String.valueOf(OfflineRequest.OfflineRequestType.DeviceEvent)});

		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		}

		String oldestDateTime = null;

		try {
			if (cursor.moveToFirst()) {
				oldestDateTime = cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.dateTimeColumn));
			}
		} finally {
			cursor.close();
		}

		return oldestDateTime;
	}

	/**
	 * Retrieves the count of each {@link OfflineRequest.CEMOfflineRequestType} among the non-declined register entries
	 * whose offline queue entries have the specified {@link OfflineQueueEntry.OfflineRequestState}.
	 *
	 * @param state
	 * @return count per request type
	 */
	HashMap<OfflineRequest.CEMOfflineRequestType, Long> getRegisterCountsByType(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {
		// Uses the same join and filters as getPendingAmountTotal and counts each joined row by
		// register type and queue type. For Sale, DeferredAuth or Offline count as Sale, Conf as
		// SaleConf and Void as SaleVoid. For Refund, DeferredAuth or Refund count as Refund, Conf
		// as RefundConf and Void as RefundVoid. Other pairs, such as VoiceReferral, are not
		// counted. All six keys are present in the result; two Sale/Offline rows and one
		// Refund/Conf row give Sale 2, RefundConf 1 and zero elsewhere.
		String statement = String.format("SELECT reg_tab.%1$s, oq_tab.%2$s FROM %3$s AS reg_tab INNER JOIN %4$s oq_tab ON reg_tab.%5$s=oq_tab.%6$s WHERE oq_tab.%7$s=? AND oq_tab.%8$s!=? AND oq_tab.%8$s!=? AND reg_tab.%9$s!=?;",
				TransactionRegisterColumns.transactionTypeColumn,
				OfflineQueueColumns.typeColumn,
				TableNames.transactionRegisterTable,
				TableNames.offlineQueueTable,
				TransactionRegisterColumns.userReferenceColumn,
				OfflineQueueColumns.userReferenceColumn,
				OfflineQueueColumns.stateColumn,
				OfflineQueueColumns.typeColumn,
				TransactionRegisterColumns.resultColumn);

		Cursor cursor = database.rawQuery(statement, new String[]{String.valueOf(state), OfflineRequest.OfflineRequestType.RecoveryVoid.name(), OfflineRequest.OfflineRequestType.DeviceEvent.name(), TransactionResultEnum.Declined.name()});

		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		}

		HashMap<OfflineRequest.CEMOfflineRequestType, Long> totals = null;

		try {
			totals = new HashMap<>();
			long saleTotal = 0;
			long saleConfTotal = 0;
			long saleVoidTotal = 0;
			long refundTotal = 0;
			long refundConfTotal = 0;
			long refundVoidTotal = 0;

			if (cursor.moveToFirst()) {
				do {
					// Unknown or NULL type text makes Enum.valueOf throw. Nothing catches it, so
					// the whole count fails.
					TransactionRegisterEntry.TransactionType purchaseType = Enum.valueOf(TransactionRegisterEntry.TransactionType.class, cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionTypeColumn)));
					OfflineRequest.OfflineRequestType requestType = Enum.valueOf(OfflineRequest.OfflineRequestType.class, cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn)));
					if (purchaseType == TransactionRegisterEntry.TransactionType.Sale) {
						switch (requestType) {
							case DeferredAuth:
							case Offline:
								saleTotal++;
								break;
							case Conf:
								saleConfTotal++;
								break;
							case Void:
								saleVoidTotal++;
								break;
						}
					} else if (purchaseType == TransactionRegisterEntry.TransactionType.Refund) {
						switch (requestType) {
							case DeferredAuth:
							case Refund:
								refundTotal++;
								break;
							case Conf:
								refundConfTotal++;
								break;
							case Void:
								refundVoidTotal++;
								break;
						}
					}
				} while (cursor.moveToNext());
			}

			totals.put(OfflineRequest.CEMOfflineRequestType.Sale, saleTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.SaleConf, saleConfTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.SaleVoid, saleVoidTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.Refund, refundTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.RefundConf, refundConfTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.RefundVoid, refundVoidTotal);
		} finally {
			cursor.close();
		}

		return totals;
	}

	/**
	 * Creates collection of the summed amount and gratuity of each {@link OfflineRequest.CEMOfflineRequestType} among the
	 * non-declined register entries whose offline queue entries have the specified state
	 *
	 * @return collection containing the total for each request type
	 */
	HashMap<OfflineRequest.CEMOfflineRequestType, Long> getRegisterTotalsByType(OfflineQueueEntry.OfflineRequestState state) throws ChipDnaMobileException {

		// Uses the same join, filters and classification as getRegisterCountsByType but adds
		// amount plus gratuity instead of 1, so a Sale/Conf row of 500 + 50 adds 550 to SaleConf.
		// Pairs outside the classification add nothing and their amounts are never parsed.
		String statement = String.format("SELECT reg_tab.%1$s, reg_tab.%2$s, reg_tab.%3$s, oq_tab.%4$s FROM %5$s AS reg_tab INNER JOIN %6$s oq_tab ON reg_tab.%7$s=oq_tab.%8$s WHERE oq_tab.%9$s=? AND oq_tab.%10$s!=? AND oq_tab.%10$s!=? AND reg_tab.%11$s!=?;",
				TransactionRegisterColumns.amountColumn,
				TransactionRegisterColumns.gratuityColumn,
				TransactionRegisterColumns.transactionTypeColumn,
				OfflineQueueColumns.typeColumn,
				TableNames.transactionRegisterTable,
				TableNames.offlineQueueTable,
				TransactionRegisterColumns.userReferenceColumn,
				OfflineQueueColumns.userReferenceColumn,
				OfflineQueueColumns.stateColumn,
				OfflineQueueColumns.typeColumn,
				TransactionRegisterColumns.resultColumn);

		Cursor cursor = database.rawQuery(statement, new String[]{String.valueOf(state), OfflineRequest.OfflineRequestType.RecoveryVoid.name(), OfflineRequest.OfflineRequestType.DeviceEvent.name(), TransactionResultEnum.Declined.name()});

		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		}

		HashMap<OfflineRequest.CEMOfflineRequestType, Long> totals = null;

		try {
			totals = new HashMap<>();
			long saleTotal = 0l;
			long saleConfTotal = 0l;
			long saleVoidTotal = 0l;
			long refundTotal = 0l;
			long refundConfTotal = 0l;
			long refundVoidTotal = 0l;

			if (cursor.moveToFirst()) {
				do {
					String amountStr = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.amountColumn));
					String gratuityStr = cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.gratuityColumn));
					TransactionRegisterEntry.TransactionType purchaseType = Enum.valueOf(TransactionRegisterEntry.TransactionType.class, cursor.getString(cursor.getColumnIndex(TransactionRegisterColumns.transactionTypeColumn)));
					OfflineRequest.OfflineRequestType requestType = Enum.valueOf(OfflineRequest.OfflineRequestType.class, cursor.getString(cursor.getColumnIndex(OfflineQueueColumns.typeColumn)));

					if (purchaseType == TransactionRegisterEntry.TransactionType.Sale) {
						switch (requestType) {
							case DeferredAuth:
							case Offline:
								saleTotal += Long.parseLong(amountStr) + Long.parseLong(gratuityStr);
								break;
							case Conf:
								saleConfTotal += Long.parseLong(amountStr) + Long.parseLong(gratuityStr);
								break;
							case Void:
								saleVoidTotal += Long.parseLong(amountStr) + Long.parseLong(gratuityStr);
								break;
						}
					} else if (purchaseType == TransactionRegisterEntry.TransactionType.Refund) {
						switch (requestType) {
							case DeferredAuth:
							case Refund:
								refundTotal += Long.parseLong(amountStr) + Long.parseLong(gratuityStr);
								break;
							case Conf:
								refundConfTotal += Long.parseLong(amountStr) + Long.parseLong(gratuityStr);
								break;
							case Void:
								refundVoidTotal += Long.parseLong(amountStr) + Long.parseLong(gratuityStr);
								break;
						}
					}
				} while (cursor.moveToNext());
			}

			totals.put(OfflineRequest.CEMOfflineRequestType.Sale, saleTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.SaleConf, saleConfTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.SaleVoid, saleVoidTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.Refund, refundTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.RefundConf, refundConfTotal);
			totals.put(OfflineRequest.CEMOfflineRequestType.RefundVoid, refundVoidTotal);
		} finally {
			cursor.close();
		}

		return totals;
	}

	/**
	 * Retrieves all {@link OfflineTransactionRecord}s contained in the store
	 *
	 * @return full list of {@link OfflineTransactionRecord}s
	 * @throws ChipDnaMobileException if the read failed
	 */
	private List<OfflineTransactionRecord> readOfflineRecords(SQLiteDatabase database) throws ChipDnaMobileException {
		// Loads every offline_records row for migration. The guid is placed into the record
		// through setRetryCount, and live mode is true only for the text YES in any letter case.
		// server_timeout, auth_type, type, scope and state must hold valid text, because parseInt
		// and Enum.valueOf throw on bad or NULL values and nothing here catches them.
		Cursor cursor = database.query(
				TableNames.offlineRecordsTable,
				new String[]{
						OfflineRecordColumns.guidColumn,
						OfflineRecordColumns.dateAndTimeColumn,
						OfflineRecordColumns.lastRetryDateAndTimeColumn,
						OfflineRecordColumns.serverUrlColumn,
						OfflineRecordColumns.serverTimeoutColumn,
						OfflineRecordColumns.requestXmlColumn,
						OfflineRecordColumns.amountColumn,
						OfflineRecordColumns.gratuityColumn,
						OfflineRecordColumns.referenceColumn,
						OfflineRecordColumns.typeColumn,
						OfflineRecordColumns.authTypeColumn,
						OfflineRecordColumns.errorCodesColumn,
						OfflineRecordColumns.scopeColumn,
						OfflineRecordColumns.linkedCardEaseRefColumn,
						OfflineRecordColumns.stateColumn,
						OfflineRecordColumns.liveModeColumn
				},
				null,
				null,
				null,
				null,
				null
		);
		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		} else {
			List<OfflineTransactionRecord> transactionRecords = new ArrayList<>();
			if (cursor.moveToFirst()) {
				do {
					int dbGuid = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
					String dbDateAndTime = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn));
					String dbLastRetryDateAndTime = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateAndTimeColumn));
					String dbServerUrl = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverUrlColumn));
					String dbServerTimeout = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverTimeoutColumn));
					int dbServerTimeoutInt = Integer.parseInt(dbServerTimeout);
					String dbRequestXml = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.requestXmlColumn));
					String dbAmount = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.amountColumn));
					String dbGratuity = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.gratuityColumn));
					String dbReference = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.referenceColumn));
					String dbType = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.typeColumn));
					OfflineTransactionRecord.AuthType dbAuthType = Enum.valueOf(OfflineTransactionRecord.AuthType.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.authTypeColumn)));
					CCInternalOfflineRequestType dbTypeEnum = Enum.valueOf(CCInternalOfflineRequestType.class, dbType);
					String dbErrorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
					OfflineTransactionRecord.Scope dbScope = Enum.valueOf(OfflineTransactionRecord.Scope.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.scopeColumn)));
					String dbLinkedCardEaseRef = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.linkedCardEaseRefColumn));
					OfflineRequest.CEMOfflineRequestState dbNotAvailableString = Enum.valueOf(OfflineRequest.CEMOfflineRequestState.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.stateColumn)));
					String dbLiveMode = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.liveModeColumn));

					OfflineTransactionRecord transactionRecord = new OfflineTransactionRecord(dbDateAndTime, dbAmount, dbGratuity, dbReference, dbServerUrl, dbServerTimeoutInt, dbTypeEnum, dbNotAvailableString, dbRequestXml, dbAuthType, dbScope, dbLinkedCardEaseRef);
					transactionRecord.setRetryCount(dbGuid);
					transactionRecord.setLastRetryDateAndTime(dbLastRetryDateAndTime);
					transactionRecord.parseErrorCodes(dbErrorCodes);
					transactionRecord.setLiveMode("YES".equalsIgnoreCase(dbLiveMode));
					transactionRecords.add(transactionRecord);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
			return transactionRecords;
		}
	}

	/**
	 * Retrieves all device event records contained in the store
	 *
	 * @return full list of device event records
	 * @throws ChipDnaMobileException if the read failed
	 */
	private List<OfflineRequestBase> readDeviceEventRecords(SQLiteDatabase database) throws ChipDnaMobileException {
		// Loads every device_event_records row. The last retry value is carried in the record's
		// reference and the guid in its retry count, and migrateDeviceEvents reads the reference
		// back when it fills last_retry.
		Cursor cursor = database.query(
				TableNames.deviceEventRecordsTable,
				new String[]{
						OfflineRecordColumns.guidColumn,
						OfflineRecordColumns.dateAndTimeColumn,
						OfflineRecordColumns.lastRetryDateAndTimeColumn,
						OfflineRecordColumns.serverUrlColumn,
						OfflineRecordColumns.serverTimeoutColumn,
						OfflineRecordColumns.requestXmlColumn,
						OfflineRecordColumns.errorCodesColumn,
						OfflineRecordColumns.stateColumn
				},
				null,
				null,
				null,
				null,
				null
		);
		if (cursor == null) {
			throw new ChipDnaMobileException(ChipDnaMobileErrorCode.FailedToRead);
		} else {
			List<OfflineRequestBase> deviceEvents = new ArrayList<>();
			if (cursor.moveToFirst()) {
				do {
					int dbGuid = cursor.getInt(cursor.getColumnIndex(OfflineRecordColumns.guidColumn));
					String dbDateAndTime = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.dateAndTimeColumn));
					String dbLastRetryDateAndTime = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.lastRetryDateAndTimeColumn));
					String dbServerUrl = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverUrlColumn));
					String dbServerTimeout = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.serverTimeoutColumn));
					int dbServerTimeoutInt = Integer.parseInt(dbServerTimeout);
					String dbRequestXml = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.requestXmlColumn));
					String dbErrorCodes = cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.errorCodesColumn));
					OfflineRequest.CEMOfflineRequestState dbNotAvailableString = Enum.valueOf(OfflineRequest.CEMOfflineRequestState.class, cursor.getString(cursor.getColumnIndex(OfflineRecordColumns.stateColumn)));

					OfflineRequestBase deviceEvent = new OfflineRequestBase(
							dbRequestXml,
							dbDateAndTime,
							dbServerUrl,
							dbServerTimeoutInt,
							dbNotAvailableString
					);

					deviceEvent.setRetryCount(dbGuid);
					deviceEvent.setReference(dbLastRetryDateAndTime);
					deviceEvent.parseErrorCodes(dbErrorCodes);
					deviceEvents.add(deviceEvent);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
			return deviceEvents;
		}
	}
}
