/*
 * Builds eight fixed color ramps of 20 entries and a short list of named colors once, in a static
 * initializer that runs when the class is first used. buildGradient makes a ramp from any color
 * toward white. Except gray, which rises in one run, each ramp goes from a dark shade up to its
 * full hue in the first half by raising its main channels in equal steps. In the second half it
 * moves toward lighter tints by raising the other channels, setting a channel to 255 where a sum
 * could pass it. The arrays are public static and shared, so callers read them directly. If the
 * initializer throws, the exception is logged and every array not yet assigned stays null.
 */
package com.telnevio.Palitra;

import android.graphics.Color;

import com.telnevio.coloring.AnalyticsTracker;
import com.telnevio.coloring.Logger;

public class ColorPalettes {

    /**
     * Together with size this fixes step = 120 / (20 / 2) = 12, the base increment every ramp
     * below uses.
     */
    static int hueStep = 120;
    /**
     * Length of every ramp and of gradient; the initializer splits each ramp at size / 2 = 10.
     */
    private static int size = 20;

    /**
     * Null until buildGradient first runs; each call replaces it with a new array.
     */
    public static int[] gradient;
    public static int[] redPalette;
    public static int[] violetPalette;
    public static int[] greenPalette;
    public static int[] bluePalette;
    public static int[] orangePalette;
    public static int[] yellowPalette;
    public static int[] tealPalette;
    public static int[] grayPalette;

    public static int[] namedColors;

    static {
        try {
            int step = hueStep / (size / 2);
            int startRed = 100;

            //красный 1
            redPalette = new int[size];
            // Indices 0-9 get red 100, 114, ... 226 (step + 2 = 14 apiece); the loop leaves
            // startRed at 240.
            for( int i = 0; i < size / 2; i++ ) {
                redPalette[i] = Color.rgb( startRed, 0, 0 );
                startRed += ( step + 2 );
            }
            int addGreen = step;
            int addBlue = step;

            // Indices 10-19 keep red at 240 and raise green and blue together from 12 by 18 (12,
            // 30, ... 174); startRed is not changed here, so the test 240 + 12 <= 255 holds every
            // time.
            for( int i = size / 2; i < size; i++ ) {
                redPalette[i] = Color.rgb( 240, addGreen, addBlue );

                if((startRed + step) <= 255) addGreen += (step + 6);
                addBlue += (step + 6);
            }

            //скорее фиолетовый
            violetPalette = new int[size];

            int startRed1 = 64;
            int startBlue = 128;

            // Red 64..172 and blue 128..236 rise by 12 together; the loop leaves red at 184.
            for(int i = 0; i < size / 2; i++){
                violetPalette[i] = Color.rgb( startRed1, 0, startBlue);

                startRed1 += step;
                startBlue += step;
            }
            int addBlue1 = 0;

            // Green (addBlue1) rises 0, 24, ... 216 with blue fixed at 255; red climbs by 12 only
            // while the sum stays within 255, reading 184, 196, ... 244 and then holding 244 for
            // the last five entries.
            for (int i = size / 2; i < size; i++) {
                violetPalette[i] = Color.rgb( startRed1, addBlue1, 255 );

                if((startRed1 + step) <= 255) startRed1 += step;
                addBlue1 += step * 2;
            }

            //зеленый
            greenPalette = new int[size];

            int startRed2 = 20;
            int startGreen2 = 70;

            // Green rises 70, 86, ... 214 by step + 4 = 16 with red fixed at 20 and blue at 0,
            // ending at 230.
            for( int i = 0; i < size / 2; i++ ) {
                greenPalette[i] = Color.rgb( 20, startGreen2, 0 );
                startGreen2 += (step + 4);
            }

            int addRed = 0;

            // Red and blue (addRed) rise by 25 from 20 and 0; green reads 230, 246, then 262 would
            // pass the limit so it is set to 255 and stays there.
            for( int i = size / 2; i < size; i++ ) {
                greenPalette[i] = Color.rgb( startRed2, startGreen2, addRed );

                if (startRed2 + step + 13 <= 255) startRed2 += step + 13; else startRed2 = 255;
                if (addRed + step + 13 <= 255) addRed += step + 13; else addRed = 255;
                if (startGreen2 + step + 4 <= 255) startGreen2 += step + 4; else startGreen2 = 255;
            }

            //синий
            bluePalette = new int[size];
            int startBlue1 = 100;

            // Blue 100..226 by 14, as in the red ramp.
            for( int i = 0; i < size / 2; i++ ) {
                bluePalette[i] = Color.rgb( 0, 0, startBlue1 );
                startBlue1 += (step + 2);
            }

            int addRed3 = 0;
            int addGreen1 = 0;
            // Blue stays at 245 while red and green rise together by 25: 0, 25, ... 225.
            for( int i = size / 2; i < size; i++ ) {
                bluePalette[i] = Color.rgb( addRed3, addGreen1, 245 );

                addRed3 += (step * 2 + 1);
                addGreen1 += (step * 2 + 1);
            }

            //оранжевый
            orangePalette = new int[size];
            int startRed4 = 128;
            int startGreen3 = 64;

            // Red 128..236 and green 64..172 rise by 12 together.
            for(int i = 0; i < size / 2; i++ ){
                orangePalette[i] = Color.rgb(startRed4, startGreen3 ,  0);

                startGreen3 += step;
                startRed4 += step;
            }

            int addBlue3 = 0;

            // Red reads 248, then 260 is set to 255 for the rest; green gains a net 10 (plus 12,
            // minus 2 while within 255): 184, 194, ... 254, then 255 for the last two; blue rises
            // 0, 24, ... 216.
            for(int i = (size / 2); i < size; i++) {
                orangePalette[i] = Color.rgb(startRed4, startGreen3, addBlue3);

                startRed4 += step;
                if(startRed4 > 255) startRed4 = 255;
                startGreen3 += step;
                if (startGreen3 <= 255) startGreen3 -= 2; else startGreen3 = 255;
                addBlue3 += step * 2;

            }

            //желтый
            yellowPalette = new int[size];
            int startRed6 = 60;
            int startGreen5 = 60;

            // Red and green rise together 60..168, leaving both at 180.
            for( int i = 0; i < ( size / 2 ); i++ ) {
                yellowPalette[i] = Color.rgb(startRed6, startGreen5, 0);

                startRed6 += step;
                startGreen5 += step;
            }

            int addBlue5 = 0;

            // Red and green continue 180, 192, ... 252, then 255 for the last three entries; blue
            // rises 0, 24, ... 216.
            for( int i = ( size / 2 ); i < size; i++ ) {
                yellowPalette[i] = Color.rgb(startRed6, startGreen5, addBlue5);

                addBlue5 += step * 2;
                startRed6 += step;
                if(startRed6 > 255) startRed6 = 255;
                startGreen5 += step;
                if(startGreen5 > 255) startGreen5 = 255;
            }
            //бирюзовый
            tealPalette = new int[size];
            int startGreen6 = 100;
            int startBlue6 = 100;

            // Green and blue rise by 11 from 100 to 199, ending at 210.
            for( int i = 0; i < size / 2; i++ ) {
                tealPalette[i] = Color.rgb( 0, startGreen6, startBlue6);

                startBlue6 += step - 1;
                startGreen6 += step - 1;
            }
            int startRed5 = step;
            // Red starts at step and rises by 26 (12, 38, ... 246); green and blue read 210, 222,
            // 234, 246, then stay at 255.
            for( int i = size / 2; i < size; i++ ) {
                tealPalette[i] = Color.rgb( startRed5, startGreen6, startBlue6 );

                startRed5 += (step * 2 + 2);
                startBlue6 += step;
                if(startBlue6 > 255) startBlue6 = 255;
                startGreen6 += step;
                if(startGreen6 > 255) startGreen6 = 255;

            }

            //серый
            grayPalette = new int[size];

            int startGRed7 = 12;
            int startGgreen7 = 12;
            int startGBlue7 = 12;

            // All three channels move together by a net 13 (plus step, plus 1): 12, 25, ... 246
            // for indices 0-18; the next sum would be 258, so index 19 is 255, pure white.
            for( int i = 0; i < size; i++ ) {
                grayPalette[i] = Color.rgb( startGRed7, startGgreen7, startGBlue7);

                startGRed7 += step;
                if (startGRed7 + 2 <= 255) startGRed7++; else startGRed7 = 255;

                startGgreen7 += step;
                if (startGgreen7 + 2 <= 255) startGgreen7++; else startGgreen7 = 255;

                startGBlue7 += step;
                if (startGBlue7 + 2 <= 255) startGBlue7++; else startGBlue7 = 255;

            }

            final String[] namedColorValues = {
                    "#b8c847", "#67bb43", "#41b691", "#4182b6", "#4149b6", "#7641b6", "#b741a7", "#c54657", "#d1694a", "#d1904a", "#d1c54a"
            };

            namedColors = new int[namedColorValues.length];
            // Color.parseColor throws IllegalArgumentException on a malformed string; the catch
            // below then logs it, and the entries not yet parsed stay 0.
            for (int i = 0; i < namedColors.length; i++) {
                namedColors[i] = Color.parseColor(namedColorValues[i]);
            }
        } catch (Exception e) {
            // Reported to the tracker when one exists, then logged; nothing is rethrown, so the
            // class still loads.
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }
    }

    /**
     * Fills gradient with size colors from col toward white. Each channel gains (255 - c) / size
     * per entry, truncated. A channel of 55 gains 200 / 20 = 10, giving 55, 65, ... 245; a channel
     * of 0 gains 12 and ends at 228, so the ramp stops short of white. Color.rgb makes every entry
     * opaque whatever the alpha of col.
     */
    public static void buildGradient (int col){
        try {
            gradient = new int[size];

            int redr = Color.red(col);
            int greenr = Color.green(col);
            int bluer = Color.blue(col);
            int red = 255 - redr;
            int green = 255 - greenr;
            int blue = 255 - bluer;
            int divideRed = red / size;
            int divideGreen = green / size;
            int divideBlue = blue / size;
            int startRed = redr;
            int startGreen = greenr;
            int startBlue = bluer;

            for( int i = 0; i < size; i++ ) {
                gradient[i] = Color.rgb(startRed, startGreen, startBlue);

                startRed += divideRed;
                if (startRed > 255) startRed = 255;
                startGreen += divideGreen;
                if (startGreen > 255) startGreen = 255;
                startBlue += divideBlue;
                if (startBlue > 255) startBlue = 255;
            }

        } catch (Exception e) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker != null) tracker.trackException(e);
            Logger.logException(e);
        }}
}
