/*
 * Brings content into the local database from zipped spreadsheet files, which come either from the
 * bundled raw resource or from links listed in an update document fetched over the network.
 * onHandleIntent dispatches on the intent action. unzipBase extracts the first archive entry and
 * passes it to saveBaseToDb, which reads every sheet into SQLite rows. checkForUpdateFile caches
 * the remote document as update.txt, and checkAppVersion parses that cached copy. Two preference
 * keys each hold a check date, so each path runs at most once per two-day window. A separate
 * string set records which update archives have already been applied.
 */
package com.galvanor.muslimakundaligi.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.controllers.NamozVaqtlariniEslatish;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentUpdater extends IntentService
{
    private final static  String UPDATE_API_URL = "https://docs.google.com/document/d/UPDATE_DOCUMENT_ID/export?format=txt";

    public ContentUpdater()
    {
        super("ContentUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();

        if (action != null)
        {
            if (action.equals(MyApp.UNZIP_BASE))
            {
                // The first-install flag is set only when the bundled archive is both extracted
                // and saved to the database, so a failed import leaves it unset.
                if (unzipBase(getResources().openRawResource(R.raw.baza)))
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(MyApp.VERSION_3_UPDATE, true).apply();
            }
            else if (action.equals(MyApp.CHECK_FOR_UPDATE))
            {
                // update.txt is parsed only when a fresh copy was just written, so a skipped or
                // failed download does not re-apply old content here.
                if (checkForUpdateFile(intent))
                    checkAppVersion();
            }
            else if (action.equals(MyApp.CHECK_APP_VERSION_OFFLINE))
            {
                // This path reads whatever update.txt is already on disk without touching the
                // network. It has its own date key, separate from the download timer.
                checkAppVerionOffline();
            }
        }
    }

    /**
     * Downloads the update file when the network is available and the last check is more than two days old.
     * @param intent
     * @return true if the update file was downloaded and saved
     */
    private boolean checkForUpdateFile(Intent intent)
    {
        boolean isUpdateAvailable = false;
        // Without a network the date stamp is not touched, so the check happens on the next call
        // that finds a connection.
        if (!UmumiyFunksiyalar.isNetworkAvailable(this))
            return isUpdateAvailable;

        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int localCheckDate = shp.getInt(getString(R.string.OHIRGI_DASTUR_VERSIYASINI_TEKSHIRISH_SANASI), 0);
        Calendar lastCheckDate = Calendar.getInstance();
        // The stored value is a time divided by MyApp.DAY, so multiplying restores it. When
        // nothing is stored, 0 gives the epoch, so the two-day window has long passed and the
        // download runs.
        lastCheckDate.setTimeInMillis((long)localCheckDate * MyApp.DAY);
        lastCheckDate.add(Calendar.DATE, 2);

        if (lastCheckDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
        {
            String json = UmumiyFunksiyalar.getUrlContents(UPDATE_API_URL);
            if (!json.isEmpty())
            {
                // The date is stamped only after a non-empty response, so an empty or failed fetch
                // is retried on the next call instead of waiting two days.
                shp.edit().putInt(getString(R.string.OHIRGI_DASTUR_VERSIYASINI_TEKSHIRISH_SANASI), (int) (Calendar.getInstance().getTimeInMillis() / MyApp.DAY)).apply();
                isUpdateAvailable = UmumiyFunksiyalar.writeToFile("update.txt", json);
            }
        }

        return isUpdateAvailable;
    }

    private void checkAppVerionOffline()
    {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int localCheckDate = shp.getInt(getString(R.string.DASTUR_VERSIYASINI_TEKSHIRISH_SANASI), 0);
        Calendar lastCheckDate = Calendar.getInstance();
        lastCheckDate.setTimeInMillis((long) localCheckDate * MyApp.DAY);
        lastCheckDate.add(Calendar.DATE, 2);

        if (lastCheckDate.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
        {
            // The stamp is written after checkAppVersion returns, whatever it found, so a missing
            // or unparsable update.txt still waits two days before the next try.
            checkAppVersion();
            shp.edit().putInt(getString(R.string.DASTUR_VERSIYASINI_TEKSHIRISH_SANASI), (int)(Calendar.getInstance().getTimeInMillis() / MyApp.DAY)).apply();
        }
    }

    /**
     * Reads update.txt, notifies about a newer app version and downloads the listed content files not yet applied
     */
    private void checkAppVersion()
    {
        String json = UmumiyFunksiyalar.readFromFile("update.txt");

        try
        {
            JSONObject response = new JSONObject(json);
            int lastAppVersion = response.getInt("last_version");
            // versionCode comes from the installed package. The update notification is raised only
            // when the document lists a strictly higher version.
            int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            if (lastAppVersion > currentVersion)
            {
                String lastVersionName = response.getString("last_version_name");
                NamozVaqtlariniEslatish namozVaqtlariniEslatish = new NamozVaqtlariniEslatish();
                namozVaqtlariniEslatish.createUpdateAvailableNotification(ContentUpdater.this, lastVersionName);
            }

            if (response.has("update_files"))
            {
                JSONArray updateFiles = response.getJSONArray("update_files");

                SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // The set is copied because the one returned by getStringSet must not be modified
                // in place. The copy is then saved back.
                Set<String> downloadedFiles = new HashSet<String>(shp.getStringSet("updated_files", new HashSet<String>()));

                for (int i=0; i < updateFiles.length(); i++)
                {
                    JSONObject fileObj = (JSONObject)updateFiles.get(i);
                    if (fileObj.getBoolean("download") == true)
                    {
                        String fileName = fileObj.getString("name");
                        // A file name already in the set is skipped, so each archive is applied
                        // once. Duplicate names in the document are downloaded only once per run.
                        if (!downloadedFiles.contains(fileName))
                        {
                            String pathURL = fileObj.getString("path");
                            String path = UmumiyFunksiyalar.downloadFileFromUrl(pathURL, fileName); // path of the downloaded zip file

                            if (path != null)
                            {
                                if (unzipBase(new FileInputStream(path)))
                                {
                                    downloadedFiles.add(fileName);
                                    // The set is saved after each successful file, so earlier
                                    // files stay recorded even if a later entry throws and ends
                                    // the loop. A failed download or import leaves the name out,
                                    // so it is retried next time.
                                    shp.edit().putStringSet("updated_files", downloadedFiles).apply();
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the archive has an entry inside the app directory and its spreadsheet
     * was saved. An empty archive, a rejected entry, or any exception gives false.
     */
    private boolean unzipBase(InputStream inputStream)
    {
        boolean success = false;

        // check for destination
        File targetDirectory = new File(UmumiyFunksiyalar.getAppLocation());
        if (!targetDirectory.exists())
            targetDirectory.mkdirs();

        ZipEntry ze;
        int size;
        byte[] buffer = new byte[2*1024];

        try
        {
            ZipInputStream zin = new ZipInputStream(inputStream);
            ze = zin.getNextEntry();
            // Only the first entry of the archive is read. Its name is appended to the app
            // location to form the output path.
            File file = (ze != null) ? new File(UmumiyFunksiyalar.getAppLocation() + ze.getName()) : null;
            if (file != null && isInsideDirectory(targetDirectory, file))
            {
                if (!file.exists())
                    file.createNewFile();

                FileOutputStream fout = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fout, buffer.length);
                // Copies the entry in 2 KB chunks until read returns -1 at the end of the entry.
                while ((size = zin.read(buffer, 0, buffer.length)) != -1)
                    bos.write(buffer, 0, size);
                bos.flush();
                bos.close();
                fout.flush();
                fout.close();

                // adding content to database
                success = saveBaseToDb(file.getPath());
            }
            zin.close();
        }
        catch (Exception e)
        {
            Log.e("Error: ", e.getMessage());
        }
        return success;
    }

    /**
     * Resolves both paths canonically and compares their prefixes. The separator is added so that
     * a sibling such as "/x/app2/f" does not match base "/x/app". A name with "../" that resolves
     * outside the directory gives false.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException
    {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private boolean saveBaseToDb(String path)
    {
        boolean success;
        File inputWorkbook = new File(path);
        SQLiteYordamchi sql = new SQLiteYordamchi(ContentUpdater.this);

        try
        {
            Workbook w = Workbook.getWorkbook(inputWorkbook);
            String []sheetNames = w.getSheetNames();
            for (String sheetName : sheetNames)
            {
                Sheet sheet = w.getSheet(sheetName);
                // jxl takes the column first, so this is column 1 of row 0: the content-type label
                // for the sheet.
                String contentType = sheet.getCell(1, 0).getContents();
                // unknown content types get the index just past the known ones
                int type = MyApp.MALUMOTLAR_TURLARI.length;

                for (int i = 0; i < MyApp.MALUMOTLAR_TURLARI.length; i++)
                {
                    if (contentType.equalsIgnoreCase(MyApp.MALUMOTLAR_TURLARI[i]))
                    {
                        type = i;
                        break;
                    }
                }

                // Row 0 is the header, so data starts at row 1. Rows with an empty number cell are
                // skipped.
                for (int i = 1; i < sheet.getRows(); i++)
                {
                    String number = sheet.getCell(0, i).getContents();
                    if (!number.isEmpty())
                    {
                        String content = sheet.getCell(1, i).getContents();
                        String month = sheet.getCell(2, i).getContents();
                        String day = sheet.getCell(3, i).getContents();
                        String year = sheet.getCell(4, i).getContents();

                        // Calendar months are zero-based, so a month cell of "3" becomes 2, which
                        // is March. A non-numeric cell throws and fails the whole import. Rows
                        // already saved before that point stay in the database.
                        GregorianCalendar g = new GregorianCalendar(Integer.valueOf(year), (Integer.valueOf(month))-1, Integer.valueOf(day), 0, 0, 0);

                        // saving content to database
                        sql.malumotniSaqla(Integer.valueOf(number), type, content, g);
                    }
                }
            }
            w.close();
            success = true;
        }
        catch (Exception e)
        {
            Log.d("ContentUpdater", e.toString());
            success = false;
        }

        return success;
    }
}
