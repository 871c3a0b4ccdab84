/*
 * Reads a whole text file from the app's assets into one string, logging failures only in debug
 * builds.
 */
package com.calvalio.TAT.util;

import android.content.Context;
import android.util.Log;

import com.calvalio.TAT.TransitActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetTextReader {
    /**
     * Lines are appended with their line breaks stripped, so "a\nb" comes back as "ab". If opening
     * or reading fails, the text read so far is returned, possibly empty, and null is never
     * returned.
     */
    public static String readAssetFile(String filename, Context context) {
        InputStream input = null;
        InputStreamReader reader = null;
        BufferedReader buf = null;
        StringBuilder fileString = new StringBuilder();
        try {
            input = context.getResources().getAssets().open(filename, Context.MODE_PRIVATE);
            reader = new InputStreamReader(input);
            buf = new BufferedReader(reader);
            String line;
            while ((line = buf.readLine()) != null)
                fileString.append(line);
        } catch (Exception e) {
            if(TransitActivity.debugBuild)
                Log.e("Transit", "Cannot read file + " + filename, e);
        }
        finally{
            // Errors while closing are logged in debug builds and do not change the returned text.
            try{
                if(reader!=null) {
                    reader.close();
                }
                if(input!=null) {
                    input.close();
                }
                if(buf!=null) {
                    buf.close();
                }
            }
            catch (Exception e) {
                if(TransitActivity.debugBuild)
                    Log.e("Transit", "Cannot close file + " + filename, e);
            }
        }

        return fileString.toString();
    }
}
