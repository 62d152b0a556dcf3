/*
 * Keeps a semicolon-separated debug log file in the app's files directory, and send feeds parcels
 * into a public subject. createLogFile and appendToLogFile both start a missing file with the
 * T;A;C; header. deleteLogFile removes the file by name through UriUtils.
 */
package de.elbetec.gg.common.services;

import android.app.Application;

import de.elbetec.gg.home.slides.chat.UriUtils;
import de.elbetec.libs.common.RxParcel;
import de.elbetec.libs.common.CommonUtils;
import de.elbetec.libs.common.filesystem.Filesystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import subjects.DateSubject;

public class LogService {
    private static final String TAG = "logservice:";
    public DateSubject subject = new DateSubject();

    public static final String logFilename = "debug_log.csv";

    public void send(RxParcel parcel) {
        subject.onNext(parcel);
    }

    /**
     * Writes each entry with a leading line break, so the file never ends with one, and a new file
     * gets the header first. For example, appending a then b to a new file gives T;A;C;, a and b
     * on separate lines. Any error is printed and swallowed.
     */
    public void appendToLogFile(String logString) {
        try {
            File file;
            FileWriter fw;
            Application application;
            BufferedWriter bw;
            application = CommonUtils.getApplicationUsingReflection();
            File dir = application.getApplicationContext().getFilesDir();
            file = new File(dir, logFilename);
            if (file.exists()) {
                fw = new FileWriter(file.getAbsoluteFile(),true);
                bw = new BufferedWriter(fw);
                bw.write( "\n" + logString);
                bw.close();
            } else {
                file.createNewFile();
                fw = new FileWriter(file.getAbsoluteFile());
                bw = new BufferedWriter(fw);
                bw.write("T;A;C;"+"\n" + logString);
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if the file already exists. The header written here has no trailing line break,
     * which matches the leading line break that appendToLogFile adds before each entry.
     */
    public void createLogFile() {
        try {
            File file;
            FileWriter fw;
            Application application;
            BufferedWriter bw;
            application = CommonUtils.getApplicationUsingReflection();
            File dir = application.getApplicationContext().getFilesDir();
            file = new File(dir, logFilename);
            if (!file.exists()) {
                file.createNewFile();
                fw = new FileWriter(file.getAbsoluteFile());
                bw = new BufferedWriter(fw);
                bw.write("T;A;C;");
                bw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteLogFile() {
        Filesystem.deleteFile(UriUtils.getPathToFile(logFilename));
    }
}
