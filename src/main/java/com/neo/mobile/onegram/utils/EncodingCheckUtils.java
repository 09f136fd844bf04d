package com.neo.mobile.onegram.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.mozilla.universalchardet.UniversalDetector;

public class EncodingCheckUtils {

    /**
     * Guesses the character set of the file at subtitlePath. Returns null when the file cannot be
     * read or no charset is detected.
     */
    public static String checkEncoding (String subtitlePath){
        byte[] buf = new byte[4096];
        try (FileInputStream fis = new FileInputStream(subtitlePath)) {

            UniversalDetector detector = new UniversalDetector(null);

            int nread;
            // Reading stops at end of file or as soon as the detector has decided, so the whole
            // file is not always read.
            while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }

            detector.dataEnd();

            String encode = detector.getDetectedCharset();

            detector.reset();
            return encode;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

}
