package com.obnotra.karmadbi.rest.entities.guru;

import com.obnotra.guru.entities.guru.Option;

/**
 * REST view of one option of a select or check box parameter.
 */
public class GuruSelectListRest {

	private String value;
	private String label;
	private boolean isDefault;
	private boolean selected;

	public GuruSelectListRest(Option option) {
		this.value = option.getValue();
		this.label = option.getLabel();
		this.isDefault = option.isDefault();
		this.selected = option.isSelected();
	}
}
