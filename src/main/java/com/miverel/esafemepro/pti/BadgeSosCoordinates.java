package com.miverel.esafemepro.pti;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.miverel.esafemepro.app.Preferences;

/**
 * Position codes use two digits: tens is the row (1 top, 2 middle, 3 bottom) and units the column
 * (1 left, 2 right). Any other code gives top-left. All values are pixels.
 */
public class BadgeSosCoordinates {

    private static final int MARGIN = 8;

    /**
     * Get x position for badge SOS depending on its size and the position selected by user
     * @param context Context
     * @return x position (Int)
     */
    public static int getX(Context context) {
        int badgeSize = getDimension(context);

        if (Preferences.getPositionBadgeSos() == 11 || Preferences.getPositionBadgeSos() == 21 || Preferences.getPositionBadgeSos() == 31) {
            return MARGIN;
        } else if (Preferences.getPositionBadgeSos() == 12 || Preferences.getPositionBadgeSos() == 22 || Preferences.getPositionBadgeSos() == 32) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Right column, e.g. width 1080, badge 288: 1080-288-8 = 784.
            return size.x - badgeSize - MARGIN;
        } else {
            return MARGIN;
        }
    }

    /**
     * Get y position for badge SOS depending on its size and the position selected by user
     * @param context Context
     * @return y position (Int)
     */
    public static int getY(Context context) {
        int badgeSize = getDimension(context);

        if (Preferences.getPositionBadgeSos() == 11 || Preferences.getPositionBadgeSos() == 12) {
            return MARGIN;
        } else if (Preferences.getPositionBadgeSos() == 21 || Preferences.getPositionBadgeSos() == 22) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Centred vertically, with no margin applied.
            return (size.y - badgeSize) / 2;
        } else if (Preferences.getPositionBadgeSos() == 31 || Preferences.getPositionBadgeSos() == 32) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The bottom row keeps 4 margins (32 px) from the lower edge.
            return size.y - badgeSize - MARGIN * 4;
        } else {
            return MARGIN;
        }
    }

    /**
     * Calculate badge size depending on its coefficient
     * @param context Context
     * @return size (Int)
     */
    public static int getDimension(Context context) {
        // Rates 0, 1 and 2 scale the launcher large-icon size by 1.5, 2 and 2.5. E.g. 192 gives
        // 288, 384 and 480. Any other rate, or no ActivityManager, gives 100.
        int sizeRate = Preferences.getSizeBadgeSos();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            if (sizeRate == 0) {
                return (int) (am.getLauncherLargeIconSize() * 1.5);
            } else if (sizeRate == 1) {
                return am.getLauncherLargeIconSize() * 2;
            } else if (sizeRate == 2) {
                return (int) (am.getLauncherLargeIconSize() * 2.5);
            }
        }
        return 100;
    }
}
