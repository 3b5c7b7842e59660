/*
 * Maps an avatar key to app resources by joining a fixed prefix and the key into a resource name,
 * then looking that name up in the app's own package. For a null or empty key, most string lookups
 * return "", and "?" is returned when no resource exists. The drawable lookups return a resource
 * id, where 0 means none was found. Keys starting with "no_" or "bot_" are treated as non-user
 * avatars, both when naming icons and in isUserAvatar.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.res.Resources;

public final class AvatarResources {
	public static String getAvatarCondition(Context context, String avatar) {
		if (avatar == null || avatar.length() == 0) {
			return "";
		}
		String resName = "AvatarCondition_" + avatar;
		String packageName = context.getPackageName();
		Resources res = context.getResources();
		// getIdentifier returns 0 when no string such as "AvatarCondition_x" exists, and that case
		// is shown as "?".
		int strId = res.getIdentifier(resName, "string", packageName);
		if (strId == 0) {
			return "?";
		}
		else {
			return context.getString(strId);
		}
	}
	

	
	public static String getAvatarDescription(Context context, String avatar) {
		if (avatar == null || avatar.length() == 0) {
			return "";
		}
		String resName = "AvatarDescription_" + avatar;
		String packageName = context.getPackageName();
		Resources res = context.getResources();
		int strId = res.getIdentifier(resName, "string", packageName);
		if (strId == 0) {
			return "?";
		}
		else {
			return context.getString(strId);
		}
	}

	public static int getCardDrawableId(Context context, String avatar) {
		if (avatar == null || avatar.length() == 0) {
			return 0;
		}
        // Returns 0 both for an empty key and when no drawable named "card_" plus the key exists,
        // so callers must check for 0.
        String resName = "card_" + avatar;
        String packageName = context.getPackageName();
		Resources res = context.getResources();
		int strId = res.getIdentifier(resName, "drawable", packageName);
		return strId;
	}

	public static int getIconResId(Context context, String avatar) {
		if (avatar == null || avatar.length() == 0) {
			return context.getResources().getIdentifier("icon_def",
                    "drawable", context.getPackageName());
		}
		String resName;
		// Keys such as "bot_x" are already drawable names and are used as they are; any other key
		// "x" looks up "icon_x".
		if (avatar.startsWith("no_") || avatar.startsWith("bot_")) {
			resName = avatar;
		}
		else {
			resName = "icon_" + avatar;
		}
		int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        // An unknown key falls back to icon_need_upgrade, so the result is 0 only when that
        // drawable is missing too.
        if (id == 0) {
            id = context.getResources().getIdentifier("icon_need_upgrade", "drawable",
                    context.getPackageName());
        }
		return id;
	}
	public static boolean isUserAvatar(String avatar) {
		if (avatar == null || avatar.length() == 0) {
			return false;
		}
		if (avatar.startsWith("no_") || avatar.startsWith("bot_")) {
			return false;
		}
		return true;
	}


	public static String getAvatarName(Context context, String avatar) {
		// Unlike the other string lookups, an empty key is not caught here and goes on to look up
		// "AvatarName_".
		if (avatar == null) {
			return "";
		}
		String resName = "AvatarName_" + avatar;
		String packageName = context.getPackageName();
		Resources res = context.getResources();
		int strId = res.getIdentifier(resName, "string", packageName);
		if (strId == 0) {
			return "?";
		}
		else {
			return context.getString(strId);
		}
	}

}
