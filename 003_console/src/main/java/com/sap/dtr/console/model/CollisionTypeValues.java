/*
 * Lists the collision type names PredSucc and Name as command-line values, each with its localized
 * description.
 */
package com.sap.dtr.console.model;

import com.sap.dtr.cmdlinefwk.support.ListOfValues;

public class CollisionTypeValues extends ListOfValues {

	public CollisionTypeValues() {
		add("PredSucc",  //$NON-NLS-1$
			Messages.getString("CollisionTypeValues.PredSucc_Description")); //$NON-NLS-1$
		add("Name",  //$NON-NLS-1$
			Messages.getString("CollisionTypeValues.Name_Description")); //$NON-NLS-1$
	}

}
