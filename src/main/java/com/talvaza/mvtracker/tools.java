/*
 * Static helpers for the tracker that hold no state. They rewrite accented text, turn a frequency
 * index into a delay or a label, and shrink bitmaps to 256 pixels wide. They also test whether a
 * weekday-and-time or a timestamp falls inside a schedule or range, wrap text in an HTML font tag,
 * and find the bounding corners of map shapes. onTime builds on compararDia and compararHora, and
 * the two min/max helpers share the same corner logic.
 */
package com.talvaza.mvtracker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class tools {

    /**
     * Replaces each accented letter with its plain ASCII letter, matching by position in the two
     * equal-length strings (34 characters each), so "Ñandú" becomes "Nandu"; other characters pass
     * through unchanged.
     */
    public static String removeAccents(String input) {
        // Cadena de caracteres original a sustituir.
        String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
        // Cadena de caracteres ASCII que reemplazarán los originales.
        String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
        String output = input;
        for (int i=0; i<original.length(); i++) {
            // Reemplazamos los caracteres especiales.
            output = output.replace(original.charAt(i), ascii.charAt(i));
        }//for i
        return output;
    }//removeAccents

    /**
     * Turns each listed accented vowel or ñ into literal escape text: a backslash, then "u" and
     * four hex digits, so "año" becomes a six-character escape in place of the ñ. The escape uses
     * uppercase hex because the first matching entry wins.
     */
    public static String latinToUnicode(String cadena){
        String[] unicode = new String[]{"\\u00E1","\\u00E9","\\u00ED",
                "\\u00F3","\\u00FA","\\u00F1",
                "\\u00C1","\\u00C9","\\u00CD",
                "\\u00D3","\\u00DA","\\u00D1",
                "\\u00e1","\\u00e9","\\u00ed",
                "\\u00f3","\\u00fa","\\u00f1",
                "\\u00c1","\\u00c9","\\u00cd",
                "\\u00d3","\\u00da","\\u00d1"};
        // Entries 12 to 23 repeat entries 0 to 11, so here they find nothing left to replace; they
        // matter only in unicodeToLatin, where they pair with the lowercase-hex escapes.
        String[] latino = new String[]{"á","é","í",
                "ó","ú","ñ",
                "Á","É","Í",
                "Ó","Ú","Ñ",
                "á","é","í",
                "ó","ú","ñ",
                "Á","É","Í",
                "Ó","Ú","Ñ"};

        String output = cadena;
        // Reemplazamos los caracteres especiales.
        for (int i=0; i<latino.length; i++) {
            output = output.replace(latino[i], unicode[i]);
        }//for i
        return output;
    }//latinToUnicode

    /**
     * Reverse of latinToUnicode: it turns escape text with either uppercase or lowercase hex
     * digits back into the accented letter, so both forms decode.
     */
    public static String unicodeToLatin(String cadena){
        String[] unicode = new String[]{"\\u00E1","\\u00E9","\\u00ED",
                "\\u00F3","\\u00FA","\\u00F1",
                "\\u00C1","\\u00C9","\\u00CD",
                "\\u00D3","\\u00DA","\\u00D1",
                "\\u00e1","\\u00e9","\\u00ed",
                "\\u00f3","\\u00fa","\\u00f1",
                "\\u00c1","\\u00c9","\\u00cd",
                "\\u00d3","\\u00da","\\u00d1"};
        String[] latino = new String[]{"á","é","í",
                "ó","ú","ñ",
                "Á","É","Í",
                "Ó","Ú","Ñ",
                "á","é","í",
                "ó","ú","ñ",
                "Á","É","Í",
                "Ó","Ú","Ñ"};
        String output = cadena;
        // Reemplazamos los caracteres especiales.
        for (int i=0; i<unicode.length; i++) {
            output = output.replace(unicode[i], latino[i]);
        }//for i
        return output;
    }//unicodeToLatin

    /**
     * Maps a frequency index from 0 to 11 to a delay in seconds. Any other index, negative ones
     * included, falls to the default of 6000 seconds.
     */
    static long freqToMillis(int in){
        long temp;
        switch (in){
            case 0: temp = 5; break; //5seg
            case 1: temp = 10; break; //10seg
            case 2: temp = 15; break; //15seg
            case 3: temp = 30; break; //30seg
            case 4: temp = 60; break; //1min
            case 5: temp = 180; break; //3min
            case 6: temp = 300; break; //5min
            case 7: temp = 600; break; //10min
            case 8: temp = 900; break; //15min
            case 9: temp = 1200; break; //20min
            case 10: temp = 1800; break; //30min
            case 11: temp = 3600; break; //60min
            default: temp = 6000; break; //100min
        }
        // Converts seconds to milliseconds; index 5 gives 180 * 1000 = 180000.
        return temp * 1000;
    }

    /**
     * Uses the same index table as freqToMillis but returns a Spanish display label, so the two
     * methods must be edited together.
     */
    static String freqToTime(int in){
        String messagePos = "";
        int temp;
        switch (in){
            case 0: temp = 5; break; //5seg
            case 1: temp = 10; break; //10seg
            case 2: temp = 15; break; //15seg
            case 3: temp = 30; break; //30seg
            case 4: temp = 60; break; //1min
            case 5: temp = 180; break; //3min
            case 6: temp = 300; break; //5min
            case 7: temp = 600; break; //10min
            case 8: temp = 900; break; //15min
            case 9: temp = 1200; break; //20min
            case 10: temp = 1800; break; //30min
            case 11: temp = 3600; break; //60min
            default: temp = 6000; break; //100min
        }
        // Values up to 60 stay in seconds, so index 4 reads "60 SEGUNDOS". Larger values use whole
        // minutes, so index 5 reads "3 MINUTOS" and the default reads "100 MINUTOS".
        if(temp <= 60){
            messagePos = temp + " SEGUNDOS";
        }else{
            messagePos = temp / 60 + " MINUTOS";
        }
        return  messagePos;
    }

    /**
     * Returns null when BitmapFactory cannot decode the file.
     */
    static Bitmap escalarImagen(String filePath){
        Bitmap resizedImage = BitmapFactory.decodeFile(filePath);

        if(resizedImage == null){
            return null;
        }

        // Resizing is triggered by height alone but always sets the width to 256 and keeps the
        // aspect ratio. A 512x1024 image becomes 256x512, and a 1000x300 image becomes 256x76. An
        // image 256 pixels tall or less is returned as decoded, whatever its width.
        if(resizedImage.getHeight() > 256) {
            int newHeight = (int) (resizedImage.getHeight() * (256.0 / resizedImage.getWidth()));
            resizedImage = Bitmap.createScaledBitmap(resizedImage, 256, newHeight, true);
        }
        return resizedImage;
    }

    static Bitmap escalarImagenFromImg(Bitmap image){
        Bitmap resizedImage = image;

        if(resizedImage == null){
            return null;
        }

        if(resizedImage.getHeight() > 256) {
            int newHeight = (int) (resizedImage.getHeight() * (256.0 / resizedImage.getWidth()));
            resizedImage = Bitmap.createScaledBitmap(resizedImage, 256, newHeight, true);
        }
        return resizedImage;
    }


    /**
     * Pads a single digit with a leading zero for date and time strings, so 7 gives "07" and 12
     * gives "12".
     */
    static String dateIntToStr(int value){
        if(value < 10){
            return "0"+value;
        }else{
            return value+"";
        }
    }

    /**
     * date is expected as "Mon,HH:mm" and dates as entries like "0,08:00-17:00" joined by ';',
     * where the digit is a weekday code checked by compararDia. For "Mon,09:15" against
     * "0,08:00-17:00;1,08:00-12:00", only the first entry's day matches, and its window gives
     * true.
     */
    static boolean onTime(String date, String dates){
        boolean tiempoEncontrado = false;
        String[] date1 = date.split(",");
        if(dates.length() > 0) {
            String[] temp1 = dates.split(";");
            for (int i = 0; i < temp1.length; i++) {
                // Entries of one character or less are skipped. Any other entry needs both a comma
                // and a '-' in the right places, or the array lookups below throw.
                if(temp1[i].length() > 1){
                    String[] temp2 = temp1[i].split(",");
                    String[] time = temp2[1].split("-");
                    if (compararDia(date1[0], temp2[0])) {
                        tiempoEncontrado = compararHora(time[0], time[1], date1[1]);
                    }
                }
            }

        }
        return tiempoEncontrado;
    }

    /**
     * timeAs and timeBs are the window's start and end, and timeCs is the time under test, all as
     * "HH:mm". Any seconds field is ignored.
     */
    static boolean compararHora(String timeAs, String timeBs, String timeCs) {


        String[] timeA = timeAs.split(":");
        String[] timeB = timeBs.split(":");
        String[] timeC = timeCs.split(":");


        // Both bounds are exclusive. With the window 08:00-17:00, the times 08:00 and 17:00 give
        // false, while 08:01 and 16:59 give true.
        if ((Integer.parseInt(timeC[0]) > Integer.parseInt(timeA[0]) ||
                (Integer.parseInt(timeC[0]) == Integer.parseInt(timeA[0]) && Integer.parseInt(timeC[1]) > Integer.parseInt(timeA[1]))) &&
                (Integer.parseInt(timeC[0]) < Integer.parseInt(timeB[0]) ||
                        (Integer.parseInt(timeC[0]) == Integer.parseInt(timeB[0]) && Integer.parseInt(timeC[1]) < Integer.parseInt(timeB[1])))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pairs the English three-letter weekday with a code from "0" for Monday to "6" for Sunday.
     * Any other pair, including a Sunday-first numbering, gives false.
     */
    static boolean compararDia(String today, String day){
        if((today.equals("Mon") && day.equals("0"))
                ||(today.equals("Tue") && day.equals("1"))
                ||(today.equals("Wed") && day.equals("2"))
                ||(today.equals("Thu") && day.equals("3"))
                ||(today.equals("Fri") && day.equals("4"))
                ||(today.equals("Sat") && day.equals("5"))
                ||(today.equals("Sun") && day.equals("6"))
                ){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The middle argument is the value under test and the outer two are the range; all three use
     * "yyyy-MM-dd HH:mm:ss".
     */
    static boolean compararEntreFechas(String dateAS, String dateCompS, String dateBS){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);

        try {
            Date dateA = formatter.parse(dateAS);
            Date dateB = formatter.parse(dateBS);
            Date dateComp = formatter.parse(dateCompS);
            long dateALong = dateA.getTime();
            long dateCompLong = dateComp.getTime();
            long dateBLong = dateB.getTime();
            // Both ends are inclusive, so a timestamp equal to the start or the end counts as
            // inside.
            if(dateCompLong >= dateALong && dateCompLong <= dateBLong){
                return true;
            }else{
                return false;
            }
        } catch (ParseException e) {
            // If any of the three strings fails to parse, it is logged and the method returns
            // false.
            Log.i("Comparar Fechas: ","Error al convertir fechas");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The comparison is strict: equal timestamps, or any parse failure, give false.
     */
    static boolean compararAmayorB(String dateAS, String dateBS){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
        try {
            Date dateA = formatter.parse(dateAS);
            Date dateB = formatter.parse(dateBS);
            long dateALong = dateA.getTime();
            long dateBLong = dateB.getTime();
            if(dateALong>dateBLong){
                return true;
            }else{
                return false;
            }
        } catch (ParseException e) {
            Log.i("Comparar Fechas: ","Error al convertir fechas");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Color codes 0 to 3 give green, yellow, orange and red; any other value stays gray.
     */
    static String SetColorText(String text, int color){
        int colorHex = Color.rgb(127, 127, 127); //Gris
        if(color == 0){
            colorHex = Color.rgb(0, 179, 60); //Verde
        }
        if(color == 1){
            colorHex = Color.rgb(150, 150, 0); //Amarillo
        }
        if(color == 2){
            colorHex = Color.rgb(255, 153, 0); //Naranja
        }
        if(color == 3){
            colorHex = Color.rgb(230, 0, 0); //Rojo
        }
        // Color.rgb sets alpha to 0xFF, so "%X" yields eight digits, such as "FF00B33C".
        // substring(2) drops the alpha and leaves "00B33C" for the HTML color.
        String colorHexS = String.format("%X", colorHex);
        text = "<font color='#" + colorHexS.substring(2) + "'>" + text + "</font>";
        return text;
    }


    /**
     * Returns the south-west and north-east corners of the shape's bounding box. Latitude and
     * longitude are tracked apart, so a corner need not be a vertex. An empty point list makes
     * get(0) throw.
     */
    static LatLng[] getMinMaxPosFromPolygon(PolygonOptions polygonOptions){
        LatLng minPos = polygonOptions.getPoints().get(0);
        LatLng maxPos = polygonOptions.getPoints().get(0);
        LatLng[] minMaxPos = new LatLng[2];
        // Index 0 is visited again, but it cannot move either corner because both start there.
        for(int i = 0; i < polygonOptions.getPoints().size(); i++){
            if(polygonOptions.getPoints().get(i).latitude < minPos.latitude){
                minPos = new LatLng(polygonOptions.getPoints().get(i).latitude, minPos.longitude);
            }
            if(polygonOptions.getPoints().get(i).latitude > maxPos.latitude){
                maxPos = new LatLng(polygonOptions.getPoints().get(i).latitude, maxPos.longitude);
            }
            if(polygonOptions.getPoints().get(i).longitude < minPos.longitude){
                minPos = new LatLng(minPos.latitude, polygonOptions.getPoints().get(i).longitude);
            }
            if(polygonOptions.getPoints().get(i).longitude > maxPos.longitude){
                maxPos = new LatLng(maxPos.latitude, polygonOptions.getPoints().get(i).longitude);
            }
        }
        minMaxPos[0] = minPos;
        minMaxPos[1] = maxPos;


        return minMaxPos;
    }

    /**
     * Same corner logic as getMinMaxPosFromPolygon, applied to a polyline's points.
     */
    static LatLng[] getMinMaxPosFromPolyline(PolylineOptions polylineOptions){
        LatLng minPos = polylineOptions.getPoints().get(0);
        LatLng maxPos = polylineOptions.getPoints().get(0);
        LatLng[] minMaxPos = new LatLng[2];
        for(int i = 0; i < polylineOptions.getPoints().size(); i++){
            if(polylineOptions.getPoints().get(i).latitude < minPos.latitude){
                minPos = new LatLng(polylineOptions.getPoints().get(i).latitude, minPos.longitude);
            }
            if(polylineOptions.getPoints().get(i).latitude > maxPos.latitude){
                maxPos = new LatLng(polylineOptions.getPoints().get(i).latitude, maxPos.longitude);
            }
            if(polylineOptions.getPoints().get(i).longitude < minPos.longitude){
                minPos = new LatLng(minPos.latitude, polylineOptions.getPoints().get(i).longitude);
            }
            if(polylineOptions.getPoints().get(i).longitude > maxPos.longitude){
                maxPos = new LatLng(maxPos.latitude, polylineOptions.getPoints().get(i).longitude);
            }
        }
        minMaxPos[0] = minPos;
        minMaxPos[1] = maxPos;

        return minMaxPos;
    }

    /**
     * Divides the input by 1000, then scales by 360/40075.04; an input of 1000 gives about 0.00898
     * degrees of latitude.
     */
    static double distanceToLat(float distance){
        double lat = 360.0F*(distance/1000.0F)/40075.04;
        return lat;
    }



}
