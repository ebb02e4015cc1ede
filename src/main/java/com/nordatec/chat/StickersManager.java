/*
 * Loads sticker ids from the QuickBlox custom object class "sticker", sorted by position, and
 * builds a download URL from an id. init only starts the request. Until the callback succeeds,
 * getStickers returns the previous list, which is empty at first, and it always hands out a copy.
 */
package com.nordatec.chat;

import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.QBCustomObjects;
import com.quickblox.customobjects.model.QBCustomObject;
import com.nordatec.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

public class StickersManager {
	private static StickersManager instanse = new StickersManager();
	private List<Integer> stickers = new ArrayList<>();
	public static String STICKER_PREFIX = "https://api.stickers.example/blobs/";
	public static String STICKER_SUFFIX = "/download.xml";

	public static synchronized StickersManager get() {
		if (instanse == null) {
			instanse = new StickersManager();
		}
		return instanse;
	}

	public void init() {
		QBRequestGetBuilder qbRequestGetBuilder = new QBRequestGetBuilder();
		qbRequestGetBuilder.sortAsc("position");

		QBCustomObjects.getObjects("sticker", qbRequestGetBuilder, new QBEntityCallback<ArrayList<QBCustomObject>>() {
			@Override
			public void onSuccess(ArrayList<QBCustomObject> success, Bundle args) {
				// A null or empty response leaves the current list unchanged.
				if (success == null || success.size() == 0) {
					return;
				}
				List<Integer> tmp = new ArrayList<>();
				for (QBCustomObject object : success) {
					Integer id = parseField("stickerId", object);
					// Only positive ids are kept, so a missing field, which parseField reports as
					// 0, is skipped along with any value that parses to null or below 1.
					if (id != null && id > 0) {
						tmp.add(id);
					}
				}
				// The list is swapped in whole, so readers see either the old list or the complete
				// new one.
				stickers = tmp;
			}

			@Override
			public void onError(QBResponseException errors) {

			}
		});


	}

	private Integer parseField(String key, QBCustomObject object) {
		Object value = object.getFields().get(key);
		if (value != null) {
			return ConvertUtils.parseInt(value.toString());
		}
		return 0;
	}

	public List<Integer> getStickers() {
		// A copy, so callers cannot change the shared list.
		return new ArrayList<>(stickers);
	}

	public static String getStickerUrl( Integer id) {
		// The id goes between the prefix and the suffix; for example, id 42 gives the prefix, then
		// "42", then the suffix.
		return STICKER_PREFIX + id + STICKER_SUFFIX;
	}
}
