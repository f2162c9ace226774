/*
 * Stores and reads the app's local SQLite data: tasks with repeat rules, prayer times from
 * external sources, per-day informational texts, shopping notes, calendar marks and per-prayer
 * completion flags. onCreate builds every table for a fresh database, and onUpgrade migrates
 * versions 1 and 2 to 3. Each data method gets its connection through the shared getInstance
 * helper, queries or writes one table, and turns rows into model objects or plain values. Many
 * tables are keyed by a day number: epoch milliseconds divided by MyApp.DAY. Most save methods
 * first query for an existing row and then update it, or insert one if none is found.
 */
package com.galvanor.muslimakundaligi.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;
import com.galvanor.muslimakundaligi.models.CalendarMark;
import com.galvanor.muslimakundaligi.models.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The SQLiteOpenHelper subclass that owns the schema. Column names are public constants so other
 * code can refer to them by name.
 */
public class SQLiteYordamchi extends SQLiteOpenHelper {
    /**
     * The context given to the constructor. Every data method passes it back to getInstance to
     * reach the shared helper.
     */
    private Context ctx;
    
    // Databasa uchun v/o
    static final String DB_NAME = "MuslimaKundaligi";
    
    /**
     * Passed to the SQLiteOpenHelper constructor. Raising it makes Android call onUpgrade with the
     * stored version, so a new value needs a matching case there.
     */
    private static final int DB_VERSION = 3;
    
    /**
     * The implicit SQLite rowid. The task table declares no key of its own, so this column is how
     * a task is identified for reads, updates and deletes.
     */
    public static final String ROW_ID = "rowid";
    
    public static final String TABLE_SOZLAMA = "SOZLAMA";
    public static final String TABLE_SOZLAMA_TUR = "SOZLAMA_TUR";
    public static final String TABLE_SOZLAMA_QIYMAT = "SOZLAMA_QIYMAT";

    // Vazifalar
    public static final String TABLE_VAZIFA = "VAZIFALAR";
    public static final String TABLE_VAZIFA_NOMI = "VAZIFA_NOMI";
    public static final String TABLE_VAZIFA_BOSHLANISH_VAQTI = "VAZIFA_BOSHLANISH_VAQTI";
    public static final String TABLE_VAZIFA_RANGI = "VAZIFA_RANGI";
    public static final String TABLE_VAZIFA_IZOH = "VAZIFA_IZOHI";
    public static final String TABLE_VAZIFA_TAKRORIY = "VAZIFA_TAKRORIY";
    public static final String TABLE_VAZIFA_DUSHANBA = "VAZIFA_DUSHANBA";
    public static final String TABLE_VAZIFA_SESHANBA = "VAZIFA_SESHANBA";
    public static final String TABLE_VAZIFA_CHORSHANBA = "VAZIFA_CHORSHANBA";
    public static final String TABLE_VAZIFA_PAYSHANBA = "VAZIFA_PAYSHANBA";
    public static final String TABLE_VAZIFA_JUMA = "VAZIFA_JUMA";
    public static final String TABLE_VAZIFA_SHANBA = "VAZIFA_SHANBA";
    public static final String TABLE_VAZIFA_YAKSHANBA = "VAZIFA_YAKSHANBA";
    
    public static final String TABLE_VAZIFA_BOSH_YILI = "VAZIFA_BOSHLANISH_YILI";
    public static final String TABLE_VAZIFA_BOSH_OYI = "VAZIFA_BOSHLANISH_OYI";
    public static final String TABLE_VAZIFA_BOSH_OY_KUNI = "VAZIFA_BOSHLANISH_OY_KUNI";
    public static final String TABLE_VAZIFA_BOSH_HAFTA_KUNI = "VAZIFA_BOSHLANISH_HAFTA_KUNI";
    public static final String TABLE_VAZIFA_TUG_YILI = "VAZIFA_TUGASH_YILI";
    public static final String TABLE_VAZIFA_TUG_OYI = "VAZIFA_TUGASH_OYI";
    public static final String TABLE_VAZIFA_TUG_OY_KUNI = "VAZIFA_TUGASH_OY_KUNI";
    public static final String TABLE_VAZIFA_TUG_HAFTA_KUNI = "VAZIFA_TUGASH_HAFTA_KUNI";
    
    public static final String TABLE_VAZIFA_TUGASH_VAQTI = "VAZIFA_TUGASH_VAQTI";
    
    public static final String TABLE_VAZIFA_TAKRORLASH_TURU = "VAZIFA_TAKRORLASH_TURU";
    
    /**
     * Ordered Sunday first, so indexing with Calendar.DAY_OF_WEEK minus 1 gives the matching
     * column. For example, Wednesday is 4, which maps to index 3, VAZIFA_CHORSHANBA.
     */
    public static final String[] TABLE_VAZIFA_HAFTA_KUNLARI = {TABLE_VAZIFA_YAKSHANBA,TABLE_VAZIFA_DUSHANBA,TABLE_VAZIFA_SESHANBA,TABLE_VAZIFA_CHORSHANBA,TABLE_VAZIFA_PAYSHANBA,TABLE_VAZIFA_JUMA,TABLE_VAZIFA_SHANBA};
    
    //Tashqi manbalardan vaqtlarni olish uchun jadval
    public static final String TABLE_TASHQI_MANBA_VAQTLARI = "TASHQI_MANBA_VAQTLARI";
    public static final String TABLE_TASHQI_MANBA_VAQTLARI_MANBA = "TASHQI_MANBA_VAQTLARI_MANBA";
    public static final String TABLE_TASHQI_MANBA_VAQTLARI_MAMLAKAT = "TASHQI_MANBA_VAQTLARI_MAMLAKAT";
    public static final String TABLE_TASHQI_MANBA_VAQTLARI_SHAHAR = "TASHQI_MANBA_VAQTLARI_SHAHAR";
    public static final String TABLE_TASHQI_MANBA_VAQTLARI_KUN = "TASHQI_MANBA_VAQTLARI_KUN";
    public static final String TABLE_TASHQI_MANBA_VAQTLARI_NAMOZ = "TASHQI_MANBA_VAQTLARI_NAMOZ";
    public static final String TABLE_TASHQI_MANBA_VAQTLARI_SOAT = "TASHQI_MANBA_VAQTLARI_SOAT";
    public static final String TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA = "TASHQI_MANBA_VAQTLARI_DAQIQA";
    
    //Kundalik foydali malumotlar uchun jadval
    public static final String TABLE_KUNLIK_MALUMOTLAR = "KUNLIK_MALUMOTLAR";
    public static final String TABLE_KUNLIK_MALUMOTLAR_ID = "KUNLIK_MALUMOTLAR_ID";
    public static final String TABLE_KUNLIK_MALUMOTLAR_TURI = "KUNLIK_MALUMOTLAR_TURI";
    public static final String TABLE_KUNLIK_MALUMOTLAR_YIL = "KUNLIK_MALUMOTLAR_YIL";
    public static final String TABLE_KUNLIK_MALUMOTLAR_OY = "KUNLIK_MALUMOTLAR_OY";
    public static final String TABLE_KUNLIK_MALUMOTLAR_KUN = "KUNLIK_MALUMOTLAR_KUN";
    public static final String TABLE_KUNLIK_MALUMOTLAR_MATNI = "KUNLIK_MALUMOTLAR_MATNI";
    public static final String TABLE_KUNLIK_MALUMOTLAR_TIL = "TABLE_KUNLIK_MALUMOTLAR_TIL";
    
    //Harid zaruratlari uchun yangi jadval
    public static final String TABLE_HARID_ZARURATLARI = "HARID_ZARURATLARI";
    public static final String TABLE_HARID_ZARURATLARI_KUN = "ZARURATLARI_KUN";
    public static final String TABLE_HARID_ZARURATLARI_MATN = "HARID_ZARURATLARI_MATN";
    
    //Kalendarda belgilanagan kunlar va izohlar uchun jadval
    public static final String TABLE_KALENDAR_BELGILARI = "KALENDAR_BELGILARI";
    public static final String TABLE_KALENDAR_BELGILARI_KUN = "KALENDAR_BELGILARI_KUN";
    public static final String TABLE_KALENDAR_BELGILARI_BELGI = "KALENDAR_BELGILARI_BELGI";
    public static final String TABLE_KALENDAR_BELGILARI_IZOH = "KALENDAR_BELGILARI_IZOH";
    
    //Namozlarni belgilash uchun jadval
    public static final String TABLE_NAMOZLARNI_BELGILASH = "TABLE_NAMOZLARNI_BELGILASH";
    public static final String TABLE_NAMOZLARNI_BELGILASH_KUN = "TABLE_NAMOZLARNI_BELGILASH_KUN";
    public static final String TABLE_NAMOZLARNI_BELGILASH_NAMOZ = "TABLE_NAMOZLARNI_BELGILASH_NAMOZ";
    public static final String TABLE_NAMOZLARNI_BELGILASH_OQILDI = "TABLE_NAMOZLARNI_BELGILASH_OQILDI";
    
    //Maqolalar va hikmatlar uchun jadval
    public static final String TABLE_HIKMAT = "TABLE_HIKMAT";
    public static final String TABLE_HIKMAT_KUN = "TABLE_HIKMAT_KUN";
    public static final String TABLE_HIKMAT_MAVZU = "TABLE_HIKMAT_MAVZU";
    public static final String TABLE_HIKMAT_LINK_ID = "TABLE_HIKMAT_LINK_ID";
    public static final String TABLE_HIKMAT_MAQOLA = "TABLE_HIKMAT_MAQOLA";
    public static final String TABLE_HIKMAT_YUKLANGAN = "TABLE_HIKMAT_YUKLANGAN";
    
    /**
     * The single shared helper, created lazily by getInstance.
     */
    private static SQLiteYordamchi helper;

    /**
     * Synchronized so two threads calling at the same time cannot each create a helper. Once set,
     * the first instance is returned for every later call, whatever context is passed.
     */
    public static synchronized SQLiteYordamchi getInstance(Context context) {
        if (helper == null) {
            helper = new SQLiteYordamchi(context);
        }
        return helper;
    }

    /**
     * Public, so callers can also build extra instances. Their data methods still work through the
     * shared helper from getInstance, not through the new object.
     */
    public SQLiteYordamchi(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        ctx = context;
    }

    /**
     * Runs only when the database file does not exist yet, and creates all eight tables plus the
     * index on the article link id.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            db.execSQL(
                 "CREATE TABLE " + TABLE_SOZLAMA + " ("
                    + TABLE_SOZLAMA_TUR + " INTEGER,"
                    + TABLE_SOZLAMA_QIYMAT + " TEXT(20))"
            );
            
            db.execSQL(
                    "CREATE TABLE " + TABLE_VAZIFA + " ("
                        + TABLE_VAZIFA_NOMI + " TEXT(500),"
                        + TABLE_VAZIFA_BOSHLANISH_VAQTI + " INTEGER, "
                        + TABLE_VAZIFA_TUGASH_VAQTI + " INTEGER, "
                        + TABLE_VAZIFA_RANGI + " INTEGER, "
                        + TABLE_VAZIFA_IZOH + " TEXT, "
                        + TABLE_VAZIFA_TAKRORIY + " INTEGER, "
                        + TABLE_VAZIFA_TAKRORLASH_TURU + " INTEGER, "
                        + TABLE_VAZIFA_DUSHANBA + " INTEGER, "
                        + TABLE_VAZIFA_SESHANBA + " INTEGER, "
                        + TABLE_VAZIFA_CHORSHANBA + " INTEGER, "
                        + TABLE_VAZIFA_PAYSHANBA + " INTEGER, "
                        + TABLE_VAZIFA_JUMA + " INTEGER, "
                        + TABLE_VAZIFA_SHANBA + " INTEGER, "
                        + TABLE_VAZIFA_YAKSHANBA + " INTEGER, "
                        + TABLE_VAZIFA_BOSH_YILI + " INTEGER, "
                        + TABLE_VAZIFA_BOSH_OYI + " INTEGER, "
                        + TABLE_VAZIFA_BOSH_OY_KUNI + " INTEGER, "
                        + TABLE_VAZIFA_BOSH_HAFTA_KUNI + " INTEGER, "
                        + TABLE_VAZIFA_TUG_YILI + " INTEGER, "
                        + TABLE_VAZIFA_TUG_OYI + " INTEGER, "
                        + TABLE_VAZIFA_TUG_OY_KUNI + " INTEGER, "
                        + TABLE_VAZIFA_TUG_HAFTA_KUNI + " INTEGER "
                        + ") "
           );
            db.execSQL(
                    "CREATE TABLE " + TABLE_TASHQI_MANBA_VAQTLARI + " ("
                        + TABLE_TASHQI_MANBA_VAQTLARI_MANBA + " INTEGER,"
                        + TABLE_TASHQI_MANBA_VAQTLARI_MAMLAKAT + " TEXT(2),"
                        + TABLE_TASHQI_MANBA_VAQTLARI_SHAHAR + " TEXT,"
                        + TABLE_TASHQI_MANBA_VAQTLARI_KUN + " INTEGER,"
                        + TABLE_TASHQI_MANBA_VAQTLARI_NAMOZ + " INTEGER,"
                        + TABLE_TASHQI_MANBA_VAQTLARI_SOAT + " INTEGER,"
                        + TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA + " INTEGER"
                        + ")"
           );
            
            db.execSQL(
                    "CREATE TABLE " + TABLE_KUNLIK_MALUMOTLAR + " ("
                        + TABLE_KUNLIK_MALUMOTLAR_ID + " INTEGER,"
                        + TABLE_KUNLIK_MALUMOTLAR_TURI + " INTEGER,"
                        + TABLE_KUNLIK_MALUMOTLAR_YIL + " INTEGER,"
                        + TABLE_KUNLIK_MALUMOTLAR_OY + " INTEGER,"
                        + TABLE_KUNLIK_MALUMOTLAR_KUN + " INTEGER,"
                        + TABLE_KUNLIK_MALUMOTLAR_MATNI + " TEXT"
                        + ")"
           );
            
            
            db.execSQL(
                    "CREATE TABLE " + TABLE_HARID_ZARURATLARI + " ("
                        + TABLE_HARID_ZARURATLARI_KUN + " INTEGER,"
                        + TABLE_HARID_ZARURATLARI_MATN + " TEXT"
                        + ")"
           );
            
            db.execSQL(
                    "CREATE TABLE " + TABLE_KALENDAR_BELGILARI + " ("
                        + TABLE_KALENDAR_BELGILARI_KUN + " INTEGER, "
                        + TABLE_KALENDAR_BELGILARI_BELGI + " INTEGER, "
                        + TABLE_KALENDAR_BELGILARI_IZOH + " TEXT"
                        + ")"
           );
            
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAMOZLARNI_BELGILASH + " ("
                        + TABLE_NAMOZLARNI_BELGILASH_KUN + " INTEGER, "
                        + TABLE_NAMOZLARNI_BELGILASH_NAMOZ + " INTEGER, "
                        + TABLE_NAMOZLARNI_BELGILASH_OQILDI + " INTEGER"
                        + ")"
           );
            
            db.execSQL(
                    "CREATE TABLE " + TABLE_HIKMAT + " ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TABLE_HIKMAT_KUN + " INTEGER, "
                        + TABLE_HIKMAT_MAVZU + " TEXT, "
                        + TABLE_HIKMAT_LINK_ID + " TEXT, "
                        + TABLE_HIKMAT_MAQOLA + " TEXT, "
                        + TABLE_HIKMAT_YUKLANGAN + " INTEGER"
                        + ")"
           );
            // Indexes the link id column of TABLE_HIKMAT so lookups by link id do not scan the
            // whole table.
            db.execSQL("CREATE INDEX TABLE_HIKMAT_TABLE_HIKMAT_LINK_ID ON TABLE_HIKMAT("+TABLE_HIKMAT_LINK_ID+")");
            
        } catch (Exception ex) {
            // Any SQL failure is printed and swallowed, so onCreate returns normally and the
            // tables created before the failure stay in place.
            ex.printStackTrace();
        }
    }

    /**
     * Android calls this when the stored version is lower than DB_VERSION. The switch starts at
     * the stored version and runs every later step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // There is no break after case 1, so a version 1 database gets the language column and
        // then falls into the version 2 step that creates the article table.
        switch (oldVersion) {
        case 1:
          //upgrade logic from version 1 to 2
            db.execSQL("ALTER TABLE "
                    + TABLE_KUNLIK_MALUMOTLAR
                    + " ADD COLUMN TABLE_KUNLIK_MALUMOTLAR_TIL STRING(2)");
        // Reached directly from version 2, or by falling through from version 1. It creates the
        // article table and its index with the same definition as onCreate.
        case 2:
          //upgrade logic from version 2 to 3
            db.execSQL(
                    "CREATE TABLE " + TABLE_HIKMAT + " ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TABLE_HIKMAT_KUN + " INTEGER, "
                        + TABLE_HIKMAT_MAVZU + " TEXT, "
                        + TABLE_HIKMAT_LINK_ID + " TEXT, "
                        + TABLE_HIKMAT_MAQOLA + " TEXT, "
                        + TABLE_HIKMAT_YUKLANGAN + " INTEGER"
                        + ")"
           );
            db.execSQL("CREATE INDEX TABLE_HIKMAT_TABLE_HIKMAT_LINK_ID ON TABLE_HIKMAT("+TABLE_HIKMAT_LINK_ID+")");
          break;
        // Any other starting version throws, which makes the database open fail instead of running
        // with an unknown schema.
        default:
          throw new IllegalStateException( 
              "onUpgrade() with unknown oldVersion" + oldVersion);
        }
        
    }

    /**
     * Returns every task that applies to the given day. A task is included if it starts or ends on
     * that exact date, or if it repeats daily, on the chosen weekdays, weekly, monthly or yearly
     * and matches the day. Each returned Event is moved onto that day while keeping its duration.
     */
    public List<Event> vazifalarRoyhatiniOl(Calendar date){
        int yil = date.get(Calendar.YEAR);
        int oy = date.get(Calendar.MONTH);
        int oy_kuni = date.get(Calendar.DATE);
        int hafta_kuni = date.get(Calendar.DAY_OF_WEEK);
        
        List<Event> eventList = new ArrayList<Event>();
        // Opens the connection through the shared helper rather than this object, so every method
        // uses the same helper.
        SQLiteDatabase dbr = SQLiteYordamchi.getInstance(ctx).getReadableDatabase();
        // The date values are built into the selection as plain integers. The month is
        // Calendar.MONTH, zero-based, the same way vazifaniSaqla stores it. A bare TAKRORIY in the
        // SQL is true for any nonzero value, which matches the 1 stored for a true boolean.
        Cursor cr = dbr.query(
                SQLiteYordamchi.TABLE_VAZIFA,
                new String[]{
                        SQLiteYordamchi.ROW_ID,
                        "*"
                },
                "("+TABLE_VAZIFA_BOSH_YILI+" = "+yil +" AND "+TABLE_VAZIFA_BOSH_OYI +" = "+oy+" AND "+TABLE_VAZIFA_BOSH_OY_KUNI +" = "+ oy_kuni+")"
                + " OR ("+TABLE_VAZIFA_TUG_YILI+" = "+yil +" AND "+TABLE_VAZIFA_TUG_OYI +" = "+oy+" AND "+TABLE_VAZIFA_TUG_OY_KUNI +" = "+ oy_kuni+")" //Bir kunlik vazifalar
                + " OR ("+TABLE_VAZIFA_TAKRORIY +" AND "+TABLE_VAZIFA_TAKRORLASH_TURU +" = "+Event.REPEAT_EVERY_DAY+")" //Har kuni takrorlanadiganlar
                
                + " OR ("+TABLE_VAZIFA_TAKRORIY +" AND "+TABLE_VAZIFA_TAKRORLASH_TURU +" = "+Event.REPEAT_WEEK_DAYS+
                    " AND ("+TABLE_VAZIFA_HAFTA_KUNLARI[date.get(Calendar.DAY_OF_WEEK)-1]+")"+")" //Faqat bugungi hafta kuni mos keladiganlar
               
                + " OR ("+TABLE_VAZIFA_TAKRORIY +" AND "+TABLE_VAZIFA_TAKRORLASH_TURU +" = "+Event.REPEAT_EVERY_WEEK+
                " AND ("+TABLE_VAZIFA_BOSH_HAFTA_KUNI + " = "+hafta_kuni + " OR "+TABLE_VAZIFA_TUG_HAFTA_KUNI + " = "+hafta_kuni+")"+")"  //Bugungi hafta kuniga mos keladigan vazifalarni qidiramiz
                
                + " OR ("+TABLE_VAZIFA_TAKRORIY +" AND "+TABLE_VAZIFA_TAKRORLASH_TURU +" = "+Event.REPEAT_EVERY_MONTH+
                " AND ("+TABLE_VAZIFA_BOSH_OY_KUNI + " = "+oy_kuni+" OR " +TABLE_VAZIFA_TUG_OY_KUNI + " = "+ oy_kuni +")"+")"  //Bugungi oy kuniga mos keladigan vazifalarni qidiramiz
                
                + " OR ("+TABLE_VAZIFA_TAKRORIY +" AND "+TABLE_VAZIFA_TAKRORLASH_TURU +" = "+Event.REPEAT_EVERY_YEAR+
                " AND ("+ "(" + TABLE_VAZIFA_BOSH_OYI + " = "+oy+" AND "+TABLE_VAZIFA_BOSH_OY_KUNI + " = "+ oy_kuni +")" + " OR " +"(" + TABLE_VAZIFA_TUG_OYI+" = "+oy+ " AND " + TABLE_VAZIFA_TUG_OY_KUNI + " = "+ oy_kuni +")"+")" + ")",  //Bugungi sana mos keladigan vazifalarni qidiramiz
                
                null,
                null,
                null,
                null
        );
        
        // Copy of the requested date used as the source of the year and day-of-year that each task
        // is moved onto.
        Calendar tmpDate = (Calendar)date.clone();
        
        if (cr.moveToFirst()) {
            do {
                // The rowid is read with getInt and widened to long for the Event id.
                long id = cr.getInt(cr.getColumnIndex(SQLiteYordamchi.ROW_ID));
                String name = cr.getString(cr.getColumnIndex(TABLE_VAZIFA_NOMI));
                
                Calendar startTime = Calendar.getInstance();
                // Times are stored in whole seconds, so they are multiplied by 1000 to get the
                // milliseconds Calendar expects.
                startTime.setTimeInMillis(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_BOSHLANISH_VAQTI))*1000L);
                Calendar endTime = Calendar.getInstance();
                endTime.setTimeInMillis(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_TUGASH_VAQTI))*1000L);
                
                int color = cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_RANGI));
                
                // The stored duration in milliseconds is captured before startTime is changed, so
                // it can be re-applied later.
                double diff = endTime.getTimeInMillis() - startTime.getTimeInMillis();
                // Only the year and day-of-year are replaced, so the task keeps its original time
                // of day. For example, a stored 09:00 to 10:30 task becomes 09:00 on the queried
                // day.
                startTime.set(Calendar.YEAR, tmpDate.get(Calendar.YEAR));
                startTime.set(Calendar.DAY_OF_YEAR, tmpDate.get(Calendar.DAY_OF_YEAR));
                // endTime is rebuilt as startTime plus the stored duration. With the same example,
                // the 5,400,000 ms difference gives 10:30 on the queried day, even if the stored
                // end fell on another date.
                endTime.setTimeInMillis(startTime.getTimeInMillis());
                endTime.add(Calendar.MILLISECOND, (int)diff);
                
                Event event = new Event(id, name, startTime, endTime);
                event.setColor(color);
                
                // Booleans are stored as 1 or 0, so a comparison with 1 turns them back into
                // flags.
                event.setRepeat(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_TAKRORIY))==1);
                event.setRepeatType(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_TAKRORLASH_TURU)));
                
                event.setMonday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_DUSHANBA))==1);
                event.setTuesday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_SESHANBA))==1);
                event.setWednesday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_CHORSHANBA))==1);
                event.setThursday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_PAYSHANBA))==1);
                event.setFriday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_JUMA))==1);
                event.setSaturday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_SHANBA))==1);
                event.setSunday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_YAKSHANBA))==1);
                
                eventList.add(event);
            }while (cr.moveToNext());
        }
        cr.close();
        return eventList;
    }
    
    /**
     * Saves a task and returns whether the database accepted the write. A task with an id is
     * updated if that rowid exists and inserted otherwise. A task without an id is always
     * inserted.
     */
    public boolean vazifaniSaqla(Event event){
        boolean ret = true;
        SQLiteDatabase dbw = SQLiteYordamchi.getInstance(ctx).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TABLE_VAZIFA_NOMI, String.valueOf(event.getName()));
        // Start and end are stored as epoch seconds, truncating milliseconds, which is what the
        // readers multiply back by 1000.
        cv.put(TABLE_VAZIFA_BOSHLANISH_VAQTI, event.getStartTime().getTimeInMillis()/1000L);
        cv.put(TABLE_VAZIFA_TUGASH_VAQTI, event.getEndTime().getTimeInMillis()/1000L);
        cv.put(TABLE_VAZIFA_RANGI, event.getColor());
        cv.put(TABLE_VAZIFA_IZOH, String.valueOf(event.getName()));
        // ContentValues stores Boolean values as integers 1 or 0, which the readers compare
        // against 1.
        cv.put(TABLE_VAZIFA_TAKRORIY, event.isRepeat());
        cv.put(TABLE_VAZIFA_TAKRORLASH_TURU, event.getRepeatType());
        cv.put(TABLE_VAZIFA_DUSHANBA, event.isMonday());
        cv.put(TABLE_VAZIFA_SESHANBA, event.isTuesday());
        cv.put(TABLE_VAZIFA_CHORSHANBA, event.isWednesday());
        cv.put(TABLE_VAZIFA_PAYSHANBA, event.isThursday());
        cv.put(TABLE_VAZIFA_JUMA, event.isFriday());
        cv.put(TABLE_VAZIFA_SHANBA, event.isSaturday());
        cv.put(TABLE_VAZIFA_YAKSHANBA, event.isSunday());
        // The year, zero-based month, day of month and weekday of both start and end are stored
        // separately so the SQL filter in vazifalarRoyhatiniOl can match them without date
        // functions.
        cv.put(TABLE_VAZIFA_BOSH_YILI, event.getStartTime().get(Calendar.YEAR));
        cv.put(TABLE_VAZIFA_BOSH_OYI, event.getStartTime().get(Calendar.MONTH));
        cv.put(TABLE_VAZIFA_BOSH_OY_KUNI, event.getStartTime().get(Calendar.DATE));
        cv.put(TABLE_VAZIFA_BOSH_HAFTA_KUNI, event.getStartTime().get(Calendar.DAY_OF_WEEK));
        cv.put(TABLE_VAZIFA_TUG_YILI, event.getEndTime().get(Calendar.YEAR));
        cv.put(TABLE_VAZIFA_TUG_OYI, event.getEndTime().get(Calendar.MONTH));
        cv.put(TABLE_VAZIFA_TUG_OY_KUNI, event.getEndTime().get(Calendar.DATE));
        cv.put(TABLE_VAZIFA_TUG_HAFTA_KUNI, event.getEndTime().get(Calendar.DAY_OF_WEEK));
        // A null id means the Event was never saved, so there is no row to update.
        boolean needUpdate = event.getId()!=null;
        if(needUpdate){
            Cursor cr = dbw.query(
                    TABLE_VAZIFA,
                    null,
                    ROW_ID+" = ?",
                    new String[]{String.valueOf(event.getId())},
                    null,
                    null,
                    null
            );
            // The row is updated only if the rowid is still present. If it was deleted meanwhile,
            // a new row is inserted instead and gets a new rowid.
            if(cr.moveToFirst()){
                ret = dbw.update(TABLE_VAZIFA, cv, ROW_ID+" = ?", new String[]{String.valueOf(event.getId())})>0;
            }else{
                ret = dbw.insert(TABLE_VAZIFA, null, cv)>0;
            }
            cr.close();
        }else{
            // insert returns the new rowid, or -1 on failure, so a value above 0 means success.
            // update returns the number of rows changed.
            ret = dbw.insert(TABLE_VAZIFA, null, cv)>0;
        }
        return ret;
    }
    
    /**
     * Loads one task by rowid, or returns null if no row has that id. Unlike vazifalarRoyhatiniOl,
     * start and end are left at their stored timestamps and are not moved to another day.
     */
    public Event vazifaniOl(Context ctx, long id) {
        Event event = null;
        SQLiteDatabase dbr = SQLiteYordamchi.getInstance(ctx).getReadableDatabase();
        Cursor cr = dbr.query(
                SQLiteYordamchi.TABLE_VAZIFA,
                new String[]{
                        SQLiteYordamchi.ROW_ID,
                        "*"
                },
                SQLiteYordamchi.ROW_ID+" = ?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null
        );
        if (cr.moveToFirst()) {
            // The id is taken from the row, so it equals the id that was asked for.
            long eventId = cr.getInt(cr.getColumnIndex(SQLiteYordamchi.ROW_ID));
            String name = cr.getString(cr.getColumnIndex(TABLE_VAZIFA_NOMI));
            
            Calendar startTime = Calendar.getInstance();
            startTime.setTimeInMillis(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_BOSHLANISH_VAQTI))*1000L);
            Calendar endTime = Calendar.getInstance();
            endTime.setTimeInMillis(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_TUGASH_VAQTI))*1000L);
            
            int color = cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_RANGI));
            
            event = new Event(eventId, name, startTime, endTime);
            event.setColor(color);
            event.setRepeat(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_TAKRORIY))==1);
            event.setRepeatType(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_TAKRORLASH_TURU)));
            
            event.setMonday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_DUSHANBA))==1);
            event.setTuesday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_SESHANBA))==1);
            event.setWednesday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_CHORSHANBA))==1);
            event.setThursday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_PAYSHANBA))==1);
            event.setFriday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_JUMA))==1);
            event.setSaturday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_SHANBA))==1);
            event.setSunday(cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_YAKSHANBA))==1);
            
        }
        cr.close();
        return event;
    }
    
    /**
     * Deletes the task's row by rowid and returns true only if a row was removed. The Event needs
     * a non-null id for this to match anything.
     */
    public boolean vazifaniOchir(Event event){
        SQLiteDatabase dbw = SQLiteYordamchi.getInstance(ctx).getWritableDatabase();
        return dbw.delete(TABLE_VAZIFA, ROW_ID+" = ?", new String[]{String.valueOf(event.getId())})>0;
    }
    
    /**
     * Returns the color of the row with the largest rowid, or defColor when the task table has no
     * rows.
     */
    public int ohirgiVazifaRanginiOl(int defColor){
        int oldColor = 0;
        SQLiteDatabase db = SQLiteYordamchi.getInstance(ctx).getReadableDatabase();
        // Sorting by rowid in descending order with LIMIT 1 selects a single row, the one with the
        // highest rowid.
        Cursor cr = db.rawQuery("SELECT "+TABLE_VAZIFA_RANGI+" FROM "+TABLE_VAZIFA+" ORDER BY "+ROW_ID+" DESC  LIMIT 1", null);
        if(cr.moveToFirst()){
            oldColor = cr.getInt(cr.getColumnIndex(TABLE_VAZIFA_RANGI));
        }else{
            oldColor = defColor;
        }
        cr.close();
        return oldColor;
    }

    /**
     * Reads the cached prayer times for one source, country code, city and day number. The result
     * is an array of seven hour values with the minutes as fractions, or null when nothing is
     * stored for that key.
     */
    public double[] tashqiManbaVaqtlariniOl(int manbaId, Calendar calendar, String MamlakatKodi, String Shahar){
        // The day number is the epoch milliseconds divided by MyApp.DAY and truncated to int. The
        // same number is written as the KUN column by tashqiManbaVaqtlariniSaqla's caller data.
        int day = (int)(calendar.getTimeInMillis()/MyApp.DAY);
        SQLiteDatabase dbr = getInstance(ctx).getReadableDatabase();
        Cursor cr = dbr.query(
                TABLE_TASHQI_MANBA_VAQTLARI,
                new String[]{
                        TABLE_TASHQI_MANBA_VAQTLARI_SOAT,
                        TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA
                }, 
                TABLE_TASHQI_MANBA_VAQTLARI_KUN+"= ? AND "+TABLE_TASHQI_MANBA_VAQTLARI_MANBA+"=? AND "+TABLE_TASHQI_MANBA_VAQTLARI_MAMLAKAT+"=? AND "+TABLE_TASHQI_MANBA_VAQTLARI_SHAHAR+"=?", 
                new String[]{String.valueOf(day), String.valueOf(manbaId), MamlakatKodi, Shahar},
                null,
                null,
                null
        );
        // Stays null when no rows match, so the caller can tell that no cached times exist, as
        // opposed to times of zero.
        double[] values = null;
        if(cr.moveToFirst()){
            // Slots are filled by cursor position, not by the NAMOZ column. The query has no ORDER
            // BY, so the mapping follows the order in which SQLite returns the rows.
            values = new double[7];
            int i = 0;
            do {
                int hour = cr.getInt(cr.getColumnIndex(TABLE_TASHQI_MANBA_VAQTLARI_SOAT));
                int min = cr.getInt(cr.getColumnIndex(TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA));
                // Only from the sixth slot on, an hour before noon is pushed past midnight. For
                // example, 01:30 becomes 25.5, so later times stay larger than the earlier ones.
                if(i > 4 && hour < 12){
                    hour += 24;
                }
                // Combines hour and minute into a decimal hour. For example, 20:45 gives 20 +
                // 45/60 = 20.75.
                values[i] = hour + min/60D;
                // After the fifth row is placed in slot 4, the same row's time is also written to
                // slot 5. Six stored rows therefore fill all seven slots, with slot 4 and slot 5
                // equal.
                if(i==4){
                    i++;
                    hour = cr.getInt(cr.getColumnIndex(TABLE_TASHQI_MANBA_VAQTLARI_SOAT));
                    min = cr.getInt(cr.getColumnIndex(TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA));
                    
                    values[i] = hour + min/60D;
                }
                i++;
            }while (cr.moveToNext());
        }
        cr.close();
        return values;
    }

    /**
     * Writes prayer times for each day map in the list, replacing whatever was stored for the same
     * source, country, city and day. Each map holds the day under MyApp.MELODIY_KUN, plus
     * two-element arrays of hour and minute under Integer keys 0, 1, 3, 4, 5 and 6.
     */
    public void tashqiManbaVaqtlariniSaqla(int manbaId, String MamlakatKodi, String Shahar, List<HashMap<Object, Object>> prayerTimes) {
        SQLiteDatabase dbw = SQLiteYordamchi.getInstance(ctx).getWritableDatabase();
        // One ContentValues is reused for every row. The source, country and city are set once,
        // and day, prayer index, hour and minute are overwritten before each insert.
        ContentValues cv = new ContentValues();
        cv.put(TABLE_TASHQI_MANBA_VAQTLARI_MANBA, manbaId);
        cv.put(TABLE_TASHQI_MANBA_VAQTLARI_MAMLAKAT, MamlakatKodi);
        cv.put(TABLE_TASHQI_MANBA_VAQTLARI_SHAHAR, Shahar);
        
        Iterator<HashMap<Object, Object>> itr = prayerTimes.iterator();
        while(itr.hasNext()){
            HashMap<Object, Object> map = itr.next();
            // The cast fails if the value under MyApp.MELODIY_KUN is not an Integer, and fails
            // with a null pointer if the key is missing.
            int day = (Integer)map.get(MyApp.MELODIY_KUN);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_KUN, day);
            
            // Removing the day's old rows before inserting keeps one set of rows per key, so
            // saving a day twice does not leave duplicates for the reader to walk through.
            dbw.delete(
                    SQLiteYordamchi.TABLE_TASHQI_MANBA_VAQTLARI,
                    TABLE_TASHQI_MANBA_VAQTLARI_MANBA+"=? AND "+TABLE_TASHQI_MANBA_VAQTLARI_MAMLAKAT+"=? AND "+TABLE_TASHQI_MANBA_VAQTLARI_SHAHAR+"=? AND "+TABLE_TASHQI_MANBA_VAQTLARI_KUN+"= ?",
                    new String[]{
                            String.valueOf(manbaId),
                            MamlakatKodi,
                            Shahar,
                            String.valueOf(day)
                            }
            );
            
            // Each array is read as index 0 for the hour and index 1 for the minute. A missing key
            // makes the array null and the next access throws.
            double[] bomdods = (double[])map.get(0);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_NAMOZ, 0);
            // Double values go into the INTEGER hour and minute columns, and the reader fetches
            // them back with getInt.
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_SOAT, bomdods[0]);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA, bomdods[1]);
            dbw.insert(SQLiteYordamchi.TABLE_TASHQI_MANBA_VAQTLARI, null, cv);
            
            double[] quyoshChiqds = (double[])map.get(1);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_NAMOZ, 1);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_SOAT, quyoshChiqds[0]);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA, quyoshChiqds[1]);
            dbw.insert(SQLiteYordamchi.TABLE_TASHQI_MANBA_VAQTLARI, null, cv);

            // Key 2 is not read, so each day gets six rows. The NAMOZ value written always equals
            // the map key it came from.
            double[] peshinds = (double[])map.get(3);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_NAMOZ, 3);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_SOAT, peshinds[0]);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA, peshinds[1]);
            dbw.insert(SQLiteYordamchi.TABLE_TASHQI_MANBA_VAQTLARI, null, cv);

            double[] asrs = (double[])map.get(4);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_NAMOZ, 4);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_SOAT, asrs[0]);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA, asrs[1]);
            dbw.insert(SQLiteYordamchi.TABLE_TASHQI_MANBA_VAQTLARI, null, cv);
            
            double[] shoms = (double[])map.get(5);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_NAMOZ, 5);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_SOAT, shoms[0]);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA, shoms[1]);
            dbw.insert(SQLiteYordamchi.TABLE_TASHQI_MANBA_VAQTLARI, null, cv);
            
            double[] xftons = (double[])map.get(6);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_NAMOZ, 6);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_SOAT, xftons[0]);
            cv.put(TABLE_TASHQI_MANBA_VAQTLARI_DAQIQA, xftons[1]);
            dbw.insert(SQLiteYordamchi.TABLE_TASHQI_MANBA_VAQTLARI, null, cv);
        }
    }
    
    /**
     * Saves one text entry keyed by id and type. An existing (id, type) row gets new text and date
     * fields, and otherwise a new row is inserted. Returns whether a row was written.
     */
    public boolean malumotniSaqla(int id, int tur, String matn, Calendar day){
        
        ContentValues cv = new ContentValues();
        cv.put(TABLE_KUNLIK_MALUMOTLAR_ID, id);
        cv.put(TABLE_KUNLIK_MALUMOTLAR_TURI, tur);
        cv.put(TABLE_KUNLIK_MALUMOTLAR_MATNI, matn);
        
        // The month is stored zero-based from Calendar.MONTH, and the day comes from DAY_OF_MONTH.
        // kunMmalumotiniOl's Gregorian lookup filters on the same pair.
        cv.put(TABLE_KUNLIK_MALUMOTLAR_YIL, day.get(Calendar.YEAR));
        cv.put(TABLE_KUNLIK_MALUMOTLAR_OY, day.get(Calendar.MONTH));
        cv.put(TABLE_KUNLIK_MALUMOTLAR_KUN, day.get(Calendar.DAY_OF_MONTH));
        
        SQLiteDatabase dbw = SQLiteYordamchi.getInstance(ctx).getWritableDatabase();
        boolean ret = false;
        // The existence check uses only id and type, so saving the same id and type with a
        // different date moves the entry rather than adding a second one.
        Cursor cr = dbw.query(
                TABLE_KUNLIK_MALUMOTLAR, 
                null, 
                TABLE_KUNLIK_MALUMOTLAR_ID+"= ? AND "+TABLE_KUNLIK_MALUMOTLAR_TURI+"= ?", 
                new String[]{String.valueOf(id), String.valueOf(tur)}, 
                null, 
                null, 
                null, 
                null
        );

        if (cr.moveToFirst()) {
            ret = dbw.update(TABLE_KUNLIK_MALUMOTLAR, cv, TABLE_KUNLIK_MALUMOTLAR_ID+"= ? AND "+TABLE_KUNLIK_MALUMOTLAR_TURI+"= ?", new String[]{String.valueOf(id), String.valueOf(tur)})>0;        }else{
                ret = dbw.insert(TABLE_KUNLIK_MALUMOTLAR, null, cv)>0;
            }
        cr.close();
        return ret;
    }
    
    /**
     * Convenience form for the Gregorian lookup: no Hijri calendar and no day shift.
     */
    public String kunMmalumotiniOl(Calendar date, int tur){
        return kunMmalumotiniOl(date, tur, null, 0);
    }
    
    /**
     * Returns one text of type tur for a day, or an empty string if none is found. Without a Hijri
     * calendar it matches the Gregorian month and day. With one, it matches the Hijri month and
     * shifted day and, failing that, picks a random entry from that Hijri month.
     */
    public String kunMmalumotiniOl(Calendar date, int tur, Ext_HijriCalendar hicriCalendar, int dayShift){
        String ret = "";
        date.get(Calendar.DAY_OF_YEAR);
        SQLiteDatabase dbw = SQLiteYordamchi.getInstance(ctx).getWritableDatabase();
        Cursor cr = null;
        // A null Hijri calendar selects the Gregorian path, which uses date's zero-based month and
        // day of month.
        if(hicriCalendar == null){
            cr = dbw.query(
                    TABLE_KUNLIK_MALUMOTLAR, 
                    null, 
                    TABLE_KUNLIK_MALUMOTLAR_TURI + " = ? AND " +
                    TABLE_KUNLIK_MALUMOTLAR_OY+ "= ? AND " + 
                    TABLE_KUNLIK_MALUMOTLAR_KUN + "= ?", 
                    new String[]{String.valueOf(tur), String.valueOf(date.get(Calendar.MONTH)), String.valueOf(date.get(Calendar.DAY_OF_MONTH))}, 
                    null, 
                    null, 
                    null, 
                    null
            );
            // With several matching rows, the first row the cursor returns is used.
            if (cr.moveToFirst()) {
                ret = cr.getString(cr.getColumnIndex(TABLE_KUNLIK_MALUMOTLAR_MATNI));
            }else{
                // This count uses the same type, month and day filter as the query above, and the
                // random pick below is chosen from within that count.
                String selectQuery = "select count(*) from " + TABLE_KUNLIK_MALUMOTLAR +" where "+
                TABLE_KUNLIK_MALUMOTLAR_TURI + "= "+tur+" AND "+
                TABLE_KUNLIK_MALUMOTLAR_OY+ "= "+ date.get(Calendar.MONTH) + " AND " + 
                TABLE_KUNLIK_MALUMOTLAR_KUN + "= "+ date.get(Calendar.DAY_OF_MONTH);
                SQLiteStatement s = dbw.compileStatement(selectQuery);
                long count = s.simpleQueryForLong();
                s.close();
                cr.close();
                // rand is 1..count, LIMIT offset is zero-based
                long rand = Math.round((double) count * new Random().nextInt(1000) / 1000D + 0.5);
                // The random offset follows from count: with count 5, nextInt 0 gives round(0.5) =
                // 1, so offset 0, and nextInt 999 gives round(5.495) = 5, so offset 4. With count
                // 0 the value is 1 and offset 0, which matches no row, so the result stays empty.
                cr = dbw.query(
                        TABLE_KUNLIK_MALUMOTLAR, 
                        null, 
                        TABLE_KUNLIK_MALUMOTLAR_TURI + "= " + tur + " AND " +
                        TABLE_KUNLIK_MALUMOTLAR_OY+ "= "+ date.get(Calendar.MONTH) + " AND " + 
                        TABLE_KUNLIK_MALUMOTLAR_KUN + "= "+ date.get(Calendar.DAY_OF_MONTH), 
                        null, 
                        null, 
                        null, 
                        null,
                        String.valueOf(rand - 1) + ", 1"
                );
                if (cr.moveToFirst()) {
                    ret = cr.getString(cr.getColumnIndex(TABLE_KUNLIK_MALUMOTLAR_MATNI));
                }
            }
        }else{
            hicriCalendar.getHijriYear();
            // The Hijri month is made zero-based so it lines up with the zero-based months stored
            // in the OY column.
            int month = hicriCalendar.getHijriMonth()-1;
            // dayShift moves the lookup to an earlier Hijri day. For example, day 10 with a shift
            // of 3 looks up day 7.
            int monthDay = hicriCalendar.getHijriDay()-dayShift;
            // A shift past the start of the month is clamped to day 1. For example, day 2 with a
            // shift of 3 gives -1, which becomes 1.
            if(monthDay < 1){
                monthDay = 1;
            }
            cr = dbw.query(
                    TABLE_KUNLIK_MALUMOTLAR, 
                    null, 
                    TABLE_KUNLIK_MALUMOTLAR_TURI + " = ? AND " +
                    TABLE_KUNLIK_MALUMOTLAR_OY+ "= ? AND " + 
                    TABLE_KUNLIK_MALUMOTLAR_KUN + "= ?", 
                    new String[]{String.valueOf(tur), String.valueOf(month), String.valueOf(monthDay)}, 
                    null, 
                    null, 
                    null, 
                    null
            );
            if (cr.moveToFirst()) {
                ret = cr.getString(cr.getColumnIndex(TABLE_KUNLIK_MALUMOTLAR_MATNI));
            }else{
                // The fallback drops the day condition, so it counts every entry of this type in
                // the Hijri month and chooses among all of them.
                String selectQuery = "select count(*) from " + TABLE_KUNLIK_MALUMOTLAR +" where "+
                TABLE_KUNLIK_MALUMOTLAR_TURI + "= "+tur+" AND "+
                TABLE_KUNLIK_MALUMOTLAR_OY+ "= "+ month;
                SQLiteStatement s = dbw.compileStatement(selectQuery);
                long count = s.simpleQueryForLong();
                s.close();
                cr.close();
                // rand is 1..count, LIMIT offset is zero-based
                long rand = Math.round((double) count * new Random().nextInt(1000) / 1000D + 0.5);
                // Uses the same offset formula as the Gregorian path. With 30 entries in the
                // month, the offset falls between 0 and 29.
                cr = dbw.query(
                        TABLE_KUNLIK_MALUMOTLAR, 
                        null, 
                        TABLE_KUNLIK_MALUMOTLAR_TURI + "= " + tur + " AND " +
                        TABLE_KUNLIK_MALUMOTLAR_OY+ "= "+ month, 
                        null, 
                        null, 
                        null, 
                        null,
                        String.valueOf(rand - 1) + ", 1"
                );
                if (cr.moveToFirst()) {
                    ret = cr.getString(cr.getColumnIndex(TABLE_KUNLIK_MALUMOTLAR_MATNI));
                }
            }
            
        }
        
        // Closes whichever cursor is open at this point: the first query's cursor, or the second
        // one after the first was closed in a fallback branch.
        cr.close();
        
        return ret;
    }
    
    /**
     * Stores the shopping note for a day, keeping one row per day number. Returns whether the
     * update or insert changed a row.
     */
    public boolean haridZaruratiniSaqla(Calendar kun, String matn){
        // The day number is epoch milliseconds divided by MyApp.DAY, so two Calendars on the same
        // day number share one note.
        int day = (int)(kun.getTimeInMillis()/MyApp.DAY);
        
        ContentValues cv = new ContentValues();
        cv.put(TABLE_HARID_ZARURATLARI_KUN, day);
        cv.put(TABLE_HARID_ZARURATLARI_MATN, matn);
        
        SQLiteDatabase dbw = SQLiteYordamchi.getInstance(ctx).getWritableDatabase();
        boolean ret = false;
        Cursor cr = dbw.query(
                TABLE_HARID_ZARURATLARI, 
                null, 
                TABLE_HARID_ZARURATLARI_KUN+"= ?", 
                new String[]{String.valueOf(day)}, 
                null, 
                null, 
                null, 
                null
        );

        // An existing note for the day is replaced. Otherwise a new row is inserted.
        if (cr.moveToFirst()) {
            ret = dbw.update(TABLE_HARID_ZARURATLARI, cv, TABLE_HARID_ZARURATLARI_KUN+"= ?", new String[]{String.valueOf(day)})>0;        }else{
            ret = dbw.insert(TABLE_HARID_ZARURATLARI, null, cv)>0;
        }
        cr.close();
        return ret;
    }
    
    /**
     * Returns the day's shopping note, or an empty string if none is stored.
     */
    public String haridZaruratiniOl(Calendar kun){
        String ret = "";
        int day = (int)(kun.getTimeInMillis()/MyApp.DAY);
        SQLiteDatabase dbr = getInstance(ctx).getReadableDatabase();
        Cursor cr = dbr.query(
                TABLE_HARID_ZARURATLARI, 
                null, 
                TABLE_HARID_ZARURATLARI_KUN+"= ?", 
                new String[]{String.valueOf(day)}, 
                null, 
                null, 
                null, 
                null
        );

        if (cr.moveToFirst()) {
            ret = cr.getString(cr.getColumnIndex(TABLE_HARID_ZARURATLARI_MATN));
        }
        cr.close();
        return ret;
    }
    
    /**
     * Replaces all marks of a day with the given array. An empty array leaves the day with no
     * marks.
     */
    public void kalendarBelgilariniSaqla(Calendar kun, CalendarMark[] marks){
        int day = (int)(kun.getTimeInMillis()/MyApp.DAY);
        SQLiteDatabase dbw = SQLiteYordamchi.getInstance(ctx).getWritableDatabase();
        // All existing rows for the day are deleted before the new ones are inserted, so marks
        // that were removed in the caller's array do not linger.
        dbw.delete(TABLE_KALENDAR_BELGILARI, TABLE_KALENDAR_BELGILARI_KUN+"= ?", new String[]{String.valueOf(day)});
        ContentValues cv = new ContentValues();
        // One ContentValues is reused, and all three columns are overwritten on each pass before
        // its insert.
        for(CalendarMark mark : marks){
            cv.put(TABLE_KALENDAR_BELGILARI_KUN, day);
            cv.put(TABLE_KALENDAR_BELGILARI_BELGI, mark.getMark());
            cv.put(TABLE_KALENDAR_BELGILARI_IZOH, mark.getDescription());
            dbw.insert(TABLE_KALENDAR_BELGILARI, null, cv);
        }
    }
    
    /**
     * Returns the day's marks in the order the cursor yields them, or an empty array when the day
     * has none.
     */
    public CalendarMark[] kalendarBelgilariniOl(Calendar kun){
        List<CalendarMark> marksList = new ArrayList<CalendarMark>();
        int day = (int)(kun.getTimeInMillis()/MyApp.DAY);
        SQLiteDatabase dbr = getInstance(ctx).getReadableDatabase();
        Cursor cr = dbr.query(
                TABLE_KALENDAR_BELGILARI, 
                null, 
                TABLE_KALENDAR_BELGILARI_KUN+"= ?", 
                new String[]{String.valueOf(day)}, 
                null, 
                null, 
                null, 
                null
        );

        if (cr.moveToFirst()) {
            do {
                int mark = cr.getInt(cr.getColumnIndex(TABLE_KALENDAR_BELGILARI_BELGI));
                String description = cr.getString(cr.getColumnIndex(TABLE_KALENDAR_BELGILARI_IZOH));
                marksList.add(new CalendarMark(mark, description));
            }while (cr.moveToNext());
        }
        cr.close();
        // Passing a correctly sized array lets toArray fill it directly and return an array typed
        // as CalendarMark.
        return marksList.toArray(new CalendarMark[marksList.size()]);
    }
    
    /**
     * Reports whether the prayer with this index is marked as done on the day. Returns false when
     * no row exists.
     */
    public boolean namozOqilganmi(Calendar kun, int namozIndex){
        SQLiteDatabase dbr = getInstance(ctx).getReadableDatabase();
        int day = (int)(kun.getTimeInMillis()/MyApp.DAY);
        boolean ret = false;
        Cursor cr = dbr.query(
                TABLE_NAMOZLARNI_BELGILASH, 
                null, 
                TABLE_NAMOZLARNI_BELGILASH_KUN+"= ? AND "+TABLE_NAMOZLARNI_BELGILASH_NAMOZ + " = ?",
                new String[]{String.valueOf(day), String.valueOf(namozIndex)}, 
                null, 
                null, 
                null, 
                null
        );

        if (cr.moveToFirst()) {
            // The flag was stored as a Boolean, which becomes 1 or 0, so only 1 counts as done.
            ret = cr.getInt(cr.getColumnIndex(TABLE_NAMOZLARNI_BELGILASH_OQILDI)) == 1;
        }
        cr.close();
        return ret;
    }
    
    /**
     * Sets the done flag for one prayer on one day, updating the (day, prayer) row if it exists
     * and inserting one otherwise. This keeps at most one row per pair through this method.
     */
    public void namozOqilganiniBelgila(Calendar kun, int namozIndex, boolean oqildi){
        SQLiteDatabase dbw = getInstance(ctx).getWritableDatabase();
        int day = (int)(kun.getTimeInMillis()/MyApp.DAY);
        ContentValues cv = new ContentValues();
        cv.put(TABLE_NAMOZLARNI_BELGILASH_KUN, day);
        cv.put(TABLE_NAMOZLARNI_BELGILASH_NAMOZ, namozIndex);
        // The Boolean is stored as 1 or 0, which namozOqilganmi compares against 1.
        cv.put(TABLE_NAMOZLARNI_BELGILASH_OQILDI, oqildi);
        
        Cursor cr = dbw.query(
                TABLE_NAMOZLARNI_BELGILASH, 
                null, 
                TABLE_NAMOZLARNI_BELGILASH_KUN+"= ? AND "+TABLE_NAMOZLARNI_BELGILASH_NAMOZ + " = ?",
                new String[]{String.valueOf(day), String.valueOf(namozIndex)}, 
                null, 
                null, 
                null, 
                null
        );

        // The update uses the same day and prayer filter as the existence check, so it changes
        // exactly the rows that check found.
        if (cr.moveToFirst()) {
            dbw.update(
                    SQLiteYordamchi.TABLE_NAMOZLARNI_BELGILASH,
                    cv,
                    TABLE_NAMOZLARNI_BELGILASH_KUN+"= ? AND "+TABLE_NAMOZLARNI_BELGILASH_NAMOZ + " = ?",
                    new String[]{
                            String.valueOf(day),
                            String.valueOf(namozIndex)
                            }
            );
        }else{
            dbw.insert(SQLiteYordamchi.TABLE_NAMOZLARNI_BELGILASH, null, cv);
        }
        cr.close();
    }
}
