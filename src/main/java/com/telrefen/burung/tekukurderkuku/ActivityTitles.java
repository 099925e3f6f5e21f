/*
 * Looks up a screen's title in the string resources by the screen's position in
 * activity_000_classes, falling back to the app's name.
 */
package com.telrefen.burung.tekukurderkuku;

import android.content.Context;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the activity at index in activity_000_classes: its "<class>_activity_title"
     * string. An index outside the list, or a class without a title, gives the app's name.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            // getIdentifier returns 0 when no such string exists; for example, class name "home"
            // looks up the string "home_activity_title".
            int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                    context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
