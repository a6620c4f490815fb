/*
 * Maps a list type code to a SQL WHERE fragment: 1 by category, 2 starred, 3 by subscription, 4 by
 * tag. Any other code gives null, meaning no filter, and type 2 ignores id.
 */
package com.dalnonix.feedlyreader.app.dialog;

import android.database.DatabaseUtils;

public class SqlFilters {
    
	public static String buildSelection(int type, String id) {
		String selection = null;
		
		switch (type) {
			case 1:
				// sqlEscapeString quotes id and doubles inner quotes, so a'b becomes 'a''b'.
				selection = "subscription_id in (select subscription_id from subscription_category where category_id = "+DatabaseUtils.sqlEscapeString(id)+")";
				break;
			case 2:
				selection = "star = 1";
				break;
			case 3:
				selection = "subscription_id = "+DatabaseUtils.sqlEscapeString(id);
				break;
			case 4:
				selection = "id in (select article_id from article_tag where tag_id = "+DatabaseUtils.sqlEscapeString(id)+")";
				break;
		}
		
		return selection;
	}
}
