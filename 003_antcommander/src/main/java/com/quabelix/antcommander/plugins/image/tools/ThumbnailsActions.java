package com.quabelix.antcommander.plugins.image.tools;

import com.quabelix.actions.PropertyAction;
import com.quabelix.antcommander.plugins.image.ThumbnailsPanel;
import com.quabelix.model.Model;
import com.quabelix.util.CollectionUtils;

/**
 * Settings of the thumbnails panel as actions: the sort order and the thumbnail cache.
 */
public final class ThumbnailsActions {

	public ThumbnailsActions(Model model) {
		PropertyAction sort = new PropertyAction(model, ThumbnailsPanel.THUMBNAIL_SORT, false, false);
		String[] values = { "Name", "Extension", "Size", "Date" };
		// Labels come from resource keys such as "Action.ThumbnailSortDate.text".
		sort.setPossibleValues(values, CollectionUtils.convert(
				t -> model.getRscString("Action." + ThumbnailsPanel.THUMBNAIL_SORT + t + ".text"), values).toArray(new String[0]));
		new PropertyAction(model, ThumbnailsPanel.CACHE_THUMBNAILS);
	}
}
